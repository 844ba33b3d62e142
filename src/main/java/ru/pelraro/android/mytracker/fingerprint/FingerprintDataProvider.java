/*
 * Builds one combined parameter set from four collectors. Each collector is refreshed first, and
 * its parameters are then copied into this object's own map in a fixed order, so a key set by a
 * later collector overwrites the same key from an earlier one. getInstance lazily creates a shared
 * instance. The network collector is exposed so callers can read its connection state after a
 * collection.
 */
package ru.pelraro.android.mytracker.fingerprint;

import android.content.Context;
import android.os.Looper;

import java.util.Map;

import ru.pelraro.android.mytracker.MyTrackerLog;

public final class FingerprintDataProvider extends FingerprintBase {

    private DeviceCollector deviceCollector;
    private ActivityListenerHost settingsCollector;
    private NetworkCollector networkCollector;
    private LocationCollector locationCollector;

    public FingerprintDataProvider() {
        deviceCollector = new DeviceCollector();
        settingsCollector = new ActivityListenerHost();
        networkCollector = new NetworkCollector();
        locationCollector = new LocationCollector();
    }

    private static FingerprintDataProvider instance;

    public static FingerprintDataProvider getInstance() {
        if(instance == null) {
            instance = new FingerprintDataProvider();
        }
        return instance;
    }

    public void collectData(Context context) {
        // On the main thread it returns before clearing, so the previous parameter set stays in
        // place.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            MyTrackerLog.debug("FingerprintDataProvider: You must not call collectData method from main thread");
            return;
        }
        // Cleared before copying, so keys that no collector produces this time do not survive from
        // the last run.
        clearParams();
        deviceCollector.collectData(context);
        settingsCollector.collectData(context);
        networkCollector.collectNetworkState(context);
        locationCollector.collectLocation(context);
        Map<String,String> params = getParams();
        deviceCollector.copyInto(params);
        settingsCollector.copyInto(params);
        networkCollector.copyInto(params);
        locationCollector.copyInto(params);
    }

    public NetworkCollector getNetworkCollector() {
        return networkCollector;
    }

}
