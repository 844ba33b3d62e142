/*
 * Stand-in for AppsFlyer's "attribution data not ready" exception.
 */
package com.appsflyer;

public class AttributionIDNotReady extends Exception {
    public AttributionIDNotReady() {
        super("attribution data not ready");
    }
}
