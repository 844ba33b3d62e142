/*
 * Stand-in for Google Play services' Smart Lock credential (see Auth): an id with its password.
 */
package com.google.android.gms.auth.api.credentials;

public class Credential {
    private final String mId;
    private final String mPassword;

    private Credential(String id, String password) {
        mId = id;
        mPassword = password;
    }

    public static class Builder {
        private final String mId;
        private String mPassword;

        public Builder(String id) {
            mId = id;
        }

        public Builder setPassword(String password) {
            mPassword = password;
            return this;
        }

        public Credential build() {
            return new Credential(mId, mPassword);
        }
    }
}
