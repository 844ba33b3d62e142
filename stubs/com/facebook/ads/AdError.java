/*
 * Stand-in for the Facebook Audience Network error of a native ad; a() is its message.
 */
package com.facebook.ads;

public class AdError {
    private final String mMessage;

    public AdError(String message) {
        mMessage = message;
    }

    public String a() {
        return mMessage;
    }
}
