/*
 * Stand-in for the Facebook Audience Network ad settings under its shortened name; a(device)
 * marks a test device.
 */
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class e {
    private static final Set<String> TEST_DEVICES = new HashSet<String>();

    public static synchronized void a(String deviceHash) {
        TEST_DEVICES.add(deviceHash);
    }
}
