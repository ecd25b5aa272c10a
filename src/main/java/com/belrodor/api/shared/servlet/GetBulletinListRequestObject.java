/*
 * Holds a key plus paging and filter settings for a bulletin list request, and can only be built
 * through the nested Builder because the constructor is private. Every setting except the key and
 * the login-page flag is a boxed value that stays null unless its setter is called, so a reader
 * can tell an unset option from false or 0. The builder's setters return the builder for chaining,
 * and build copies the current values into a new object.
 */
package com.belrodor.api.shared.servlet;

import java.io.Serializable;

public final class GetBulletinListRequestObject implements Serializable {

    private String key;
    /**
     * Boxed Boolean and Integer fields hold null when the builder never set them, so callers
     * unboxing them must check for null first.
     */
    private final Boolean loginPage;
    private final Boolean history;
    private final Integer start;
    private final Integer length;
    private final Boolean excludeExpired;
    private final Boolean excludeSeen;

    private GetBulletinListRequestObject(Builder builder) {
        this.key = builder.key;
        this.loginPage = builder.loginPage;
        this.history = builder.history;
        this.start = builder.start;
        this.length = builder.length;
        this.excludeExpired = builder.excludeExpired;
        this.excludeSeen = builder.excludeSeen;
    }

    public String getKey() {
        return key;
    }

    public Boolean isLoginPage() {
        return loginPage;
    }

    public Boolean isHistory() {
        return history;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getLength() {
        return length;
    }

    public Boolean isExcludeExpired() {
        return excludeExpired;
    }

    public Boolean isExcludeSeen() {
        return excludeSeen;
    }

    /**
     * Builder class for GetBulletinListRequestObject
     */
    public static final class Builder {
        private String key;
        private Boolean loginPage;
        private Boolean history;
        private Integer start;
        private Integer length;
        private Boolean excludeExpired;
        private Boolean excludeSeen;

        /**
         * With only the key given, loginPage defaults to true and every other option stays null.
         */
        public Builder(String key) { // key is necessary
            this.key = key;
            this.loginPage = true;
        }

        /**
         * Sets loginPage explicitly, and the value can still be changed afterwards with
         * setLoginPage.
         */
        public Builder(String key, boolean loginPage) { // key and login page are necessary
            this.key = key;
            this.loginPage = loginPage;
        }

        public Builder setLoginPage(boolean loginPage) {
            this.loginPage = loginPage;

            return this;
        }

        public Builder setHistory(boolean history) {
            this.history = history;

            return this;
        }

        /**
         * No range check is made, so start and length pass through exactly as given.
         */
        public Builder setStart(int start) {
            this.start = start;

            return this;
        }

        public Builder setLength(int length) {
            this.length = length;

            return this;
        }

        public Builder setExcludeExpired(boolean excludeExpired) {
            this.excludeExpired = excludeExpired;

            return this;
        }

        public Builder setExcludeSeen(boolean excludeSeen) {
            this.excludeSeen = excludeSeen;

            return this;
        }

        /**
         * Each call creates a new object from the builder's current values, so one builder can
         * produce several requests.
         */
        public GetBulletinListRequestObject build() {
            return new GetBulletinListRequestObject(this);
        }
    }
}
