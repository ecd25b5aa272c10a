/*
 * Holds a key and a Bulletin, both final, and can only be created through the nested Builder
 * because the constructor is private. The builder takes the bulletin either in its constructor or
 * through a chainable setter, and the setter replaces any bulletin given earlier.
 */
package com.belrodor.api.shared.servlet;

import com.belrodor.api.shared.bulletin.Bulletin;

import java.io.Serializable;

public final class SendBulletinRequestObject implements Serializable {

    private final String key;
    private final Bulletin bulletin;

    private SendBulletinRequestObject(Builder builder) {
        this.key = builder.key;
        this.bulletin = builder.bulletin;
    }


    public String getKey() {
        return key;
    }

    public Bulletin getBulletin() {
        return bulletin;
    }


    /**
     * Builder class for SendBulletinRequestObject
     */
    public static final class Builder {
        private String key;
        private Bulletin bulletin;

        public Builder(String key) { // key is necessary
            this.key = key;
        }

        public Builder(String key, Bulletin bulletin) { // key and bulletin are necessary
            this.key = key;
            this.bulletin = bulletin;
        }

        public Builder setBulletin(Bulletin bulletin) {
            this.bulletin = bulletin;

            return this;
        }

        /**
         * Neither value is checked, so a builder made with only a key yields a request whose
         * bulletin is null.
         */
        public SendBulletinRequestObject build() {
            return new SendBulletinRequestObject(this);
        }
    }
}
