/*
 * Immutable value objects for account setup, each filled through its own Builder. A caller calls
 * newBuilder, chains setters, then calls build, which copies the builder's current fields into a
 * new instance. Fields never set stay null. The builder can still be changed or built again
 * without affecting instances already built.
 */
package com.motorola.blur.service.accounts.protocol;

/**
 * Account values that the account screens hand to the account setup client.
 */
public final class MotoAccount {

    public static final class UserProfile {
        public enum AccountVerificationStatus {
            VERIFIED,
        }

        private final String mUserName;
        private final String mLanguage;

        /**
         * Values are copied out at build time, so later setter calls on the same builder leave
         * this profile unchanged.
         */
        private UserProfile(Builder builder) {
            mUserName = builder.mUserName;
            mLanguage = builder.mLanguage;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String mUserName;
            private String mLanguage;

            public Builder setUserName(String userName) {
                mUserName = userName;
                return this;
            }

            public Builder setLanguage(String language) {
                mLanguage = language;
                return this;
            }

            /**
             * Each call returns a new UserProfile, so building twice gives two separate objects
             * with the same values.
             */
            public UserProfile build() {
                return new UserProfile(this);
            }
        }
    }

    public static final class AccountInfo {
        public enum Action {
            CREATE,
        }

        private final String mPassword;
        private final Action mAction;

        /**
         * Copies both fields once; a later setPassword or setAction on the builder does not reach
         * this instance.
         */
        private AccountInfo(Builder builder) {
            mPassword = builder.mPassword;
            mAction = builder.mAction;
        }

        /**
         * Null when setAction was never called on the builder that built this object.
         */
        public Action getAction() {
            return mAction;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String mPassword;
            private Action mAction;

            public Builder setPassword(String password) {
                mPassword = password;
                return this;
            }

            public Builder setAction(Action action) {
                mAction = action;
                return this;
            }

            public AccountInfo build() {
                return new AccountInfo(this);
            }
        }
    }
}
