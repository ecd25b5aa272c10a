/*
 * Holds a single final key and can only be created through the nested Builder, because the
 * constructor is private.
 */
package com.belrodor.api.shared.servlet;

import java.io.Serializable;

public final class GetBulletinPublishInfoRequestObject implements Serializable {

    private final String key;

    private GetBulletinPublishInfoRequestObject(Builder builder) {
        this.key = builder.key;
    }


    public String getKey() {
        return key;
    }


    /**
     * Builder class for GetBulletinPublishInfoRequestObject
     */
    public static final class Builder {
        private String key;

        /**
         * The key is stored as given with no check, so a null key yields a request whose key is
         * null.
         */
        public Builder(String key) { // key is necessary
            this.key = key;
        }

        public GetBulletinPublishInfoRequestObject build() {
            return new GetBulletinPublishInfoRequestObject(this);
        }
    }
}
