/*
 * Receives push broadcasts and retargets each non-null intent in place to
 * GcmProcessBroadcastService in this package. It starts that service wakefully, so a wake lock is
 * held until the service calls completeWakefulIntent.
 */
package ru.pelraro.util.push.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Intent myIntent = intent;
            myIntent.setComponent(new ComponentName(context.getPackageName(), GcmProcessBroadcastService.class.getName()));
            startWakefulService(context, myIntent);
        }
    }
}
