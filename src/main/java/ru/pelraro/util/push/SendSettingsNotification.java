package ru.pelraro.util.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.settings.PushSettingsActivity;

/**
 * Shows the sending of the notification settings to the push server: an ongoing notification
 * while they are sent, removed when they arrive; when they could not be sent, a notification that
 * opens the notification settings.
 */
public class SendSettingsNotification {
    private static final int NOTIFICATION_ID = 0x10000001;

    private final Context mContext;

    public SendSettingsNotification(Context context) {
        mContext = context.getApplicationContext();
    }

    public void showSendStarted() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NotificationUpdater.getChannelId(mContext))
                .setSmallIcon(R.drawable.ic_status_bar)
                .setContentTitle(mContext.getString(R.string.push_settings_sending))
                .setOngoing(true)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        getNotificationManager().notify(NOTIFICATION_ID, builder.build());
    }

    public void showSendOK() {
        getNotificationManager().cancel(NOTIFICATION_ID);
    }

    public void showSendFail() {
        Intent intent = new Intent(mContext, PushSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NotificationUpdater.getChannelId(mContext))
                .setSmallIcon(R.drawable.ic_status_bar)
                .setContentTitle(mContext.getString(R.string.notification_error_title))
                .setContentText(mContext.getString(R.string.push_settings_send_fail))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        getNotificationManager().notify(NOTIFICATION_ID, builder.build());
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
