/*
 * Stand-in for Google Play services' GCM task parameters (play-services-gcm is not served).
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public class TaskParams {
    private final String mTag;
    private final Bundle mExtras;

    public TaskParams(String tag, Bundle extras) {
        mTag = tag;
        mExtras = extras;
    }

    public String getTag() {
        return mTag;
    }

    public Bundle getExtras() {
        return mExtras;
    }
}
