/*
 * Stand-in for Google Play services' GCM one-off task (play-services-gcm is not served).
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
    protected OneoffTask(String serviceName, String tag, Bundle extras) {
        super(serviceName, tag, extras);
    }

    public static class Builder {
        private String mServiceName;
        private String mTag;
        private Bundle mExtras;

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

        /** The window in seconds from now; this stand-in runs the task at once. */
        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(mServiceName, mTag, mExtras);
        }
    }
}
