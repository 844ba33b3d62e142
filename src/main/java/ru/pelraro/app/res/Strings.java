package ru.pelraro.app.res;

import gmail.google.mail.app.R;

/**
 * Default scheme and host of the registration and sign-in server; the preferences
 * ru.pelraro.preference_scheme_registration and ru.pelraro.preference_host_registration override
 * them.
 */
public final class Strings {
    public static final int registrationScheme = R.string.registration_default_scheme;
    public static final int registrationHost = R.string.registration_default_host;

    private Strings() {
    }
}
