package ru.pelraro.android.mytracker.campaign;

import android.app.IntentService;
import android.content.Intent;

import ru.pelraro.android.mytracker.TrackerSettings;
import ru.pelraro.android.mytracker.factory.CommandFactory;

/**
 * Reports the install referrer handed over by {@link CampaignReceiver} (extra "referrer"); the
 * report runs on the service's worker thread.
 */
public abstract class CampaignService extends IntentService {
    public static final String EXTRA_REFERRER = "referrer";

    public CampaignService() {
        super("CampaignService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String referrer = intent.getStringExtra(EXTRA_REFERRER);
        CommandFactory.createReferrerCommand(referrer, new TrackerSettings(), getApplicationContext()).run();
    }
}
