package ru.pelraro.android.mytracker.campaign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the install referrer broadcast by the store (extra "referrer") and hands it to the
 * service that reports it, through the intent the subclass builds.
 */
public abstract class CampaignReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra(CampaignService.EXTRA_REFERRER);
        context.startService(createReferrerIntent(referrer, context));
    }

    protected abstract Intent createReferrerIntent(String referrer, Context context);
}
