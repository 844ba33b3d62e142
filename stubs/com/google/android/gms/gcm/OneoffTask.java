/*
 * Stand-in for Google Play services' GCM one-off task (play-services-gcm is not served).
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
    protected OneoffTask(String serviceName, String tag, Bundle extras) {
        super(serviceName, tag, extras);
    }
}
