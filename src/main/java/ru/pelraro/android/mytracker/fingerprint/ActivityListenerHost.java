package ru.pelraro.android.mytracker.fingerprint;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import ru.pelraro.android.mytracker.MyTrackerLog;

/**
 * Collects the user's advertising settings: the advertising id and whether ad tracking is allowed.
 * Must run on a worker thread; without Play services nothing is collected.
 */
public class ActivityListenerHost extends FingerprintBase {

    public void collectData(Context context) {
        clearParams();
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info != null) {
                putParam("advertising_id", info.getId());
                putParam("advertising_tracking_enabled", info.isLimitAdTrackingEnabled() ? "0" : "1");
            }
        } catch (Exception e) {
            MyTrackerLog.debug("Advertising id is not available: " + e);
        }
    }
}
