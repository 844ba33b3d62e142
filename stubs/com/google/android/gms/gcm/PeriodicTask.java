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

    public static class Builder {
        private String mServiceName;
        private String mTag;
        private Bundle mExtras;
        private long mPeriod;

        public Builder setService(Class<? extends GcmTaskService> service) {
            mServiceName = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mExtras = extras;
            return this;
        }

        public Builder setPeriod(long periodSeconds) {
            mPeriod = periodSeconds;
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(mServiceName, mTag, mExtras, mPeriod);
        }
    }
}
