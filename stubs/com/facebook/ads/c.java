/*
 * Stand-in for the Facebook Audience Network error under its shortened name; a() is its message.
 */
package com.facebook.ads;

public class c {
    private final String mMessage;

    public c(String message) {
        mMessage = message;
    }

    public String a() {
        return mMessage;
    }
}
