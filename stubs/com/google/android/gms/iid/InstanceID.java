/*
 * Stand-in for Google Play services' InstanceID (play-services-iid is not served). There is no
 * push service here, so no token is ever issued: getToken fails as it does without Play services.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;

public class InstanceID {
    private static InstanceID sInstance;

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID();
        }
        return sInstance;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }

    public void deleteInstanceID() throws IOException {
    }
}
