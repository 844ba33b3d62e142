/*
 * Handles two broadcast actions for the debug-mode notification. One turns debug mode off in
 * settings, cancels the notification and stops debug logging; the other only cancels the
 * notification. Any other action is ignored.
 */
package ru.pelraro.fragments.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.pelraro.util.log.Log;

public class ClearDebugModeNotificationReceiver extends BroadcastReceiver {

    private static final String ACTION_DISABLE_DEBUG_MODE = "ru.pelraro.fragments.settings.cleardebugmodenotificationreceiver.disable_debug_mode_action";
    private static final String ACTION_CLEAR_DEBUG_NOTIFICATION =
            "ru.pelraro.fragments.settings.cleardebugmodenotificationreceiver.clear_notification_action";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_DISABLE_DEBUG_MODE.equals(intent.getAction())) {
            // All three effects run together, so the saved setting, the notification and the
            // logger stay in step.
            BaseSettingsActivity.setDebugMode(context, false);
            DebugModeNotifier notifier = new DebugModeNotifier(context);
            notifier.cancelNotification();
            Log.enableDebugMode(false);
        } else if (ACTION_CLEAR_DEBUG_NOTIFICATION.equals(intent.getAction())) {
            DebugModeNotifier notifier = new DebugModeNotifier(context);
            notifier.cancelNotification();
        }

    }
}
