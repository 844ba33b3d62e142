/*
 * Stand-in for Google Play services' Smart Lock credential (see Auth): the service is missing
 * here, so a built credential is handed to nobody and keeps nothing.
 */
package com.google.android.gms.auth.api.credentials;

public class Credential {

    public static class Builder {

        public Builder(String id) {
        }

        public Builder setPassword(String password) {
            return this;
        }

        public Credential build() {
            return new Credential();
        }
    }
}
