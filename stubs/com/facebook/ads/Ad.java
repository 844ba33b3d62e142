/*
 * Stand-in for the Facebook Audience Network ad type (ads service: no ad is ever shown here).
 */
package com.facebook.ads;

public interface Ad {
}
