/*
 * Stand-in for the Facebook Audience Network ad type under its shortened name; a() destroys it.
 */
package com.facebook.ads;

public interface a {
    void a();
}
