/*
 * Posts and removes one status-bar notification saying debug logging is on. A fixed ID lets
 * cancelNotification remove what showNotification posted, and a repeat post replaces the earlier
 * one. Tapping the body and tapping the disable button both broadcast to
 * ClearDebugModeNotificationReceiver, with action strings chosen by createActionIntent.
 */
package ru.pelraro.fragments.settings;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import gmail.google.mail.app.R;

public class DebugModeNotifier {

    /**
     * Shared by notify and cancel; the two calls must use the same value to address the same
     * notification.
     */
    private static final int LOG_DEBUG_NOTIFICATION_ID = 342545952;

    private final Context context;

    public DebugModeNotifier(Context context) {
        this.context = context;
    }

    public void cancelNotification() {
        NotificationManagerCompat.from(context).cancel(LOG_DEBUG_NOTIFICATION_ID);
    }

    public void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_about_app);
        String title = buildTitle(context);
        // setAutoCancel dismisses the notification when its body is tapped, and that tap also
        // sends the clear action.
        builder.setContentTitle(title)
                .setContentText(context.getString(R.string.log_debug_mode_enabled))
                .setContentIntent(createActionIntent(context, false))
                .setSmallIcon(R.drawable.ic_status_bar)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setLights(Color.TRANSPARENT, 0, 0)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        final NotificationCompat.Action disableAction = buildDisableAction(context);
        builder.addAction(disableAction);

        // decodeResource returns null when the resource cannot be decoded, in which case no large
        // icon is set.
        if (icon != null) {
            builder.setLargeIcon(icon);
        }
        // The expanded view shows the performance text, and the collapsed view keeps the builder's
        // title and text.
        Notification notification = new NotificationCompat.BigTextStyle(builder)
                .bigText(context.getString(R.string.log_debug_mode_performance))
                .setSummaryText(context.getString(R.string.log_debug_mode_enabled))
                .setBigContentTitle(title)
                .build();
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(LOG_DEBUG_NOTIFICATION_ID, notification);
    }

    private String buildTitle(Context context) {
        return context.getString(R.string.app_name_short) + " " + "@string/app_version";
    }

    private PendingIntent createActionIntent(Context context, boolean disableDebugMode) {
        // Explicit component plus package keeps the broadcast inside this app. Both PendingIntents
        // use request code 0 but differ by action, so Android keeps them as separate intents.
        Intent intent = new Intent(context, ClearDebugModeNotificationReceiver.class)
                .setPackage(context.getPackageName())
                .setAction(disableDebugMode
                        ? "ru.pelraro.fragments.settings.cleardebugmodenotificationreceiver.disable_debug_mode_action"
                        : "ru.pelraro.fragments.settings.cleardebugmodenotificationreceiver.clear_notification_action");
        // FLAG_ONE_SHOT lets each PendingIntent be sent only once.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    private NotificationCompat.Action buildDisableAction(Context context) {
        return new NotificationCompat.Action.Builder(R.drawable.ic_empty,
                context.getString(R.string.logger_disable),
                createActionIntent(context, true)).build();
    }
}
