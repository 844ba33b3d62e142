/*
 * Handles intents forwarded by GcmBroadcastReceiver on a worker thread, passing each one to the
 * application's push transport when that transport is a GcmPushTransport and dropping it
 * otherwise.
 */
package ru.pelraro.util.push.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ru.pelraro.MailApplication;
import ru.pelraro.util.push.PushMessagesTransport;

public class GcmProcessBroadcastService extends IntentService {

    public GcmProcessBroadcastService() {
        super("GcmProcessBroadcastService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            try {
                PushMessagesTransport transport = ((MailApplication) getApplicationContext()).getPushTransport();
                if (transport instanceof GcmPushTransport) {
                    ((GcmPushTransport) transport).notifyPushIntentReceived(intent);
                }
            } finally {
                // In finally so the wake lock taken by startWakefulService is released even when
                // the transport is of another type or the notification throws.
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            }
        }
    }
}
