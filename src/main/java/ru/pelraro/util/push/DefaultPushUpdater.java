/*
 * Keeps push registration in step with push availability. update checks availability through the
 * transport. When push is unavailable, it unregisters and may show a recovery notification; when
 * it is available, it registers if not yet registered or if the app was upgraded, provided an
 * account exists. Every call records the availability in PushHistory, which the next call reads to
 * decide whether an alert is due. Two analytics events record the push state and the registration
 * cause unless the context is a NullContextWrapper.
 */
package ru.pelraro.util.push;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.auth.Authenticator;

public class DefaultPushUpdater implements PushUpdater {
    private final Context mContext;
    private final PushHistory mPushHistory;
    private final PushMessagesTransport mPushTransport;

    public DefaultPushUpdater(Context context, PushMessagesTransport transport, PushHistory history) {
        mContext = context;
        mPushHistory = history;
        mPushTransport = transport;
    }

    /**
     * Availability saved between update calls; hasRecord tells whether any state has been stored
     * yet.
     */
    public interface PushHistory {
        void storeCurrentState(final boolean result);
        boolean wasAvailableLastTime();
        boolean hasRecord();
    }

    @Override
    public void update() {
        // Called first, so the state event is logged before any register or unregister.
        final boolean isAppUpgraded = onAppUpgraded();
        final PushMessagesTransport.AvailabilityCheckResult checkResult = getAvailability();
        if (!checkResult.isAvailable()) {
            if (isRegistered()) {
                mPushTransport.unregister();
            }
            showUserAlertIfWeShould(checkResult);
        } else if ((!isRegistered() || isAppUpgraded) && hasActiveAccounts()) {
            if (mPushTransport.register()) {
                onRegisteredAfterAppUpgrade(isAppUpgraded ? "app_update" : "updater");
            }
        }
        // Recorded after the alert check, so showUserAlertIfWeShould sees the previous run's
        // state.
        mPushHistory.storeCurrentState(checkResult.isAvailable());
    }

    private PushMessagesTransport.AvailabilityCheckResult getAvailability() {
        return mPushTransport.getAvailability();
    }

    /**
     * Logs the current availability and registration and returns the upgrade flag; availability is
     * queried again here, separately from update.
     */
    @Analytics
    private boolean onAppUpgraded() {
        Boolean result = isAppUpgraded();
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Available", String.valueOf(isResultAvailable()));
        params.put("Registered", String.valueOf(isRegistered()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Push_State", params);
        }
        return result;
    }

    @Analytics
    private void onRegisteredAfterAppUpgrade(String cause) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("cause", String.valueOf(cause));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Push_Register_Request_Event", params);
        }
    }

    protected boolean isRegistered() {
        return mPushTransport.isRegistered();
    }

    protected boolean isResultAvailable() {
        return getAvailability().isAvailable();
    }

    /**
     * Alerts only when no state was recorded or when the last state was available, so the
     * notification appears when availability is lost and not on every run while it stays lost.
     * Example: last run unavailable and unavailable again now gives no notification.
     */
    private void showUserAlertIfWeShould(PushMessagesTransport.AvailabilityCheckResult checkResult) {
        final boolean isFirstRun = !mPushHistory.hasRecord() || mPushHistory.wasAvailableLastTime();
        if (isFirstRun && checkResult.isUserRecoverable()) {
            checkResult.showUserRecoveryNotification(mContext);
        }
    }

    /**
     * True when the authenticator holds at least one account of the given type.
     */
    protected boolean hasActiveAccounts() {
        return Authenticator.getInstance(mContext.getApplicationContext())
                .getAccountsByType("gmail.google.mail.app").length > 0;
    }

    protected boolean isAppUpgraded() {
        return ((MailApplication) mContext.getApplicationContext()).getAppUpgraded();
    }

    Context getContext() {
        return mContext;
    }
}
