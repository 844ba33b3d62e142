/*
 * Runs a periodic background check that the push token held by the mail server matches the one on
 * the device, and asks the push transport to register again when they differ. RegistrationListener
 * ties the schedule to registration state: it starts a repeating inexact alarm when the transport
 * is registered and cancels it when unregistered. The alarm fires the PendingIntent built in
 * getCheckPendingIntent, which starts this service. Each run reports its outcome as an analytics
 * event.
 */
package ru.pelraro.util.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import gmail.google.mail.app.R;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.connectivity.DeviceUtils;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.server.CheckTokenCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "PushTokenChecker")
public class PushTokenChecker extends SafeInitIntentService {

    public PushTokenChecker() {
        super("PushTokenChecker");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String logEventParam = "";
        MailApplication app = (MailApplication) getApplicationContext();
        PushMessagesTransport pushTransport = app.getPushTransport();
        try {
            // Short-circuit order means the server round trip, which can throw, runs only when the
            // transport is registered and a network is available. If either of those is false, the
            // run is logged as "Tokens are equal" even though no comparison was made.
            boolean hasToRequestNewRegistration = pushTransport.isRegistered()
                    && DeviceUtils.isNetworkAvailable(app)
                    && !isSameTokenStoredOnServer();
            if (hasToRequestNewRegistration) {
                if (pushTransport.register()) {
                    onRegisteredAfterTokenCheck();
                    logEventParam = "New registration requested";
                } else {
                    logEventParam = "New registration requested, but was declined";
                }
            } else {
                logEventParam = "Tokens are equal";
            }
        } catch (IOException e) {
            // Any IOException from the token check is reported with its message instead of
            // propagating out of the service.
            logEventParam = "Fail: " + e.getMessage();
        }
        if (!TextUtils.isEmpty(logEventParam)) {
            onCheckComplete(logEventParam);
        }
    }

    @Analytics
    private void onRegisteredAfterTokenCheck() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("cause", String.valueOf("checker"));
        // Analytics are sent only when this instance is not a NullContextWrapper. Both events
        // share one event name and differ only by the "cause" or "Result" parameter.
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Push_Register_Request_Event", params);
        }
    }

    @Analytics
    private void onCheckComplete(String logEventParam) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Result", String.valueOf(logEventParam));
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Push_Register_Request_Event", params);
        }
    }

    /**
     * Checks if the push token on mail server is the same as the one stored in the device
     *
     * @return <code>true</code> if the stored push toke is the same as the on from the server
     * @throws IOException if the command is cancelled or fails
     */
    private boolean isSameTokenStoredOnServer() throws IOException {
        CheckTokenCommand checkTokenCommand = new CheckTokenCommand(getApplicationContext());
        CommandStatus commandStatus = checkTokenCommand.execute();
        // Cancellation is checked before the status so that a cancelled command is always reported
        // as "Cancelled", never read as a result.
        if (checkTokenCommand.isCancelled()) {
            throw new IOException("Cancelled");
        }
        if (CommandStatusHelper.statusOK(commandStatus)) {
            CheckTokenCommand.TokenCheckResult checkResult = checkTokenCommand.getOkData(commandStatus);
            return checkResult.isSame();
        } else {
            throw new IOException("Execution failed");
        }
    }

    private static void startChecking(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long interval = BaseSettingsActivity.getCheckInterval(context);
        // The first check runs one interval after now, then repeats every interval, with the value
        // taken as milliseconds. For example, 3600000 gives roughly hourly checks.
        // ELAPSED_REALTIME does not wake the device, so a due check waits for the next wake.
        // Scheduling again with an equal PendingIntent replaces the earlier alarm instead of
        // adding a second one.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + interval, interval, getCheckPendingIntent(context));
    }

    private static void cancelChecking(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(getCheckPendingIntent(context));
    }

    private static PendingIntent getCheckPendingIntent(Context context) {
        // The action, package, request code 0 and flags are fixed, so startChecking and
        // cancelChecking obtain matching PendingIntents; otherwise the cancel would not remove the
        // scheduled alarm.
        return PendingIntent.getService(context, 0,
                new Intent(context.getString(R.string.action_push_token_check)).setPackage(context.getPackageName()), 0);
    }

    public static class RegistrationListener implements PushMessagesTransport.RegistrationListener {
        private final Context mContext;

        public RegistrationListener(Context context, PushMessagesTransport transport) {
            mContext = context;
            // An already registered transport gets its alarm scheduled at once, since no
            // onRegistered callback may follow for a registration that happened earlier.
            if (transport.isRegistered()) {
                onRegistered();
            }
        }

        @Override
        public void onRegistered() {
            startChecking(mContext);
        }

        @Override
        public void onCannotRegister(Exception exception) {
        }

        @Override
        public void onUnregistered() {
            cancelChecking(mContext);
        }

        @Override
        public void onCannotUnregister(Exception exception) {
        }
    }
}
