/*
 * Stand-in for Google Play services' GCM network task (play-services-gcm is not served): a task
 * that names the GcmTaskService which runs it, its tag and its extras.
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {
    private final String mServiceName;
    private final String mTag;
    private final Bundle mExtras;

    protected Task(String serviceName, String tag, Bundle extras) {
        mServiceName = serviceName;
        mTag = tag;
        mExtras = extras;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getTag() {
        return mTag;
    }

    public Bundle getExtras() {
        return mExtras;
    }
}
