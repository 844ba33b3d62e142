/*
 * Stand-in for AppsFlyer's attribution SDK, called here by its shortened names (a() the instance,
 * a(app, key) start tracking, a(boolean) debug log, b(boolean) collect the Android id, b(String)
 * customer id, a(context, event, values) track an event, a(context) the conversion data). An
 * attribution service is not rebuilt: nothing is sent, so conversion data is never ready.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String mDevKey;
    private String mCustomerId;
    private boolean mDebugLog;
    private boolean mCollectAndroidId;

    public static AppsFlyerLib a() {
        return INSTANCE;
    }

    public void a(Application application, String devKey) {
        mDevKey = devKey;
    }

    public void a(boolean debugLog) {
        mDebugLog = debugLog;
    }

    public void b(boolean collectAndroidId) {
        mCollectAndroidId = collectAndroidId;
    }

    public void b(String customerId) {
        mCustomerId = customerId;
    }

    public void a(Context context, String eventName, Map<String, Object> eventValues) {
    }

    public Map<String, String> a(Context context) throws AttributionIDNotReady {
        throw new AttributionIDNotReady();
    }
}
