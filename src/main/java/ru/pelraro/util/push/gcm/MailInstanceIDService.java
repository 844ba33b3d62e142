/*
 * Handles the Play Services token refresh callback. It clears the current and expired tokens held
 * by the application's push transport, asks the application to update that transport, and then
 * logs an analytics event with an empty argument map.
 */
package ru.pelraro.util.push.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;

public class MailInstanceIDService extends InstanceIDListenerService {

    @Analytics
    @Override
    public void onTokenRefresh() {
        MailApplication app = (MailApplication) getApplicationContext();
        app.getPushTransport().clearToken();
        MailApplication app2 = (MailApplication) app.getApplicationContext();
        app2.updatePushTransport();
        Map<String, String> args = new LinkedHashMap<>();
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this)
                    .logEvent("MailInstanceIDService_onTokenRefresh_Event", args);
        }
    }
}
