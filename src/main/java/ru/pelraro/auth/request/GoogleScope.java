package ru.pelraro.auth.request;

import android.text.TextUtils;

/**
 * The scope string GoogleAuthUtil takes: "oauth2:" and the scopes, space separated.
 */
public final class GoogleScope {

    private GoogleScope() {
    }

    public static String build(String scope) {
        return "oauth2:" + (TextUtils.isEmpty(scope) ? "email" : scope);
    }
}
