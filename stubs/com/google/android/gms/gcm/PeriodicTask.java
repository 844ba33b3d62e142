/*
 * Stand-in for Google Play services' GCM periodic task (play-services-gcm is not served).
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public class PeriodicTask extends Task {
    private final long mPeriod;

    protected PeriodicTask(String serviceName, String tag, Bundle extras, long periodSeconds) {
        super(serviceName, tag, extras);
        mPeriod = periodSeconds;
    }

    /** The period in seconds. */
    public long getPeriod() {
        return mPeriod;
    }
}
