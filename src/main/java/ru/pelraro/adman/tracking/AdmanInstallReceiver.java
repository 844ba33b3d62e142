/*
 * Campaign receiver that hands only broadcasts carrying extras to the base handler, and builds its
 * referrer intent as a TRACK_INSTALL broadcast addressed to this app.
 */
package ru.pelraro.adman.tracking;

import android.content.Context;
import android.content.Intent;

import ru.pelraro.android.mytracker.campaign.CampaignReceiver;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "AdmanInstallReceiver")
public class AdmanInstallReceiver extends CampaignReceiver {
    private static final Log log = Log.getLog(AdmanInstallReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        log.d("onReceive");
        // A null intent or one without extras is logged and then dropped without reaching the base
        // receiver.
        if (intent != null && intent.getExtras() != null) {
            super.onReceive(context, intent);
        }
    }

    @Override
    protected Intent createReferrerIntent(String referrer, Context context) {
        Intent intent = new Intent();
        intent.setAction("ru.pelraro.adman.TRACK_INSTALL");
        // A null referrer yields the intent with no referrer extra.
        if (referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        // Setting the package limits delivery to this app.
        intent.setPackage(context.getPackageName());
        return intent;
    }

}
