/*
 * Holds a single final key and is set through the nested Builder, because the constructor is
 * private.
 */
package com.belrodor.api.shared.servlet;

import java.io.Serializable;

public class GetCalendarGroupRequestObject implements Serializable {

    private final String key;

    private GetCalendarGroupRequestObject(Builder builder) {
        this.key = builder.key;
    }

    public String getKey() {
        return key;
    }

    public static final class Builder {
        private String key;

        public Builder(String key) {
            this.key = key;
        }

        /**
         * Each call returns a new object holding the builder's current key.
         */
        public GetCalendarGroupRequestObject build() {
            return new GetCalendarGroupRequestObject(this);
        }
    }
}
