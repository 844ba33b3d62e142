/*
 * Stand-in for the Facebook Audience Network impression listener under its shortened name.
 */
package com.facebook.ads;

public interface i {
    void a(a ad);
}
