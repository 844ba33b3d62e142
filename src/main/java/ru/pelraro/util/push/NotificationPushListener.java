package ru.pelraro.util.push;

import android.content.Context;
import android.content.Intent;

/**
 * Hands each received push to {@link ShowNotificationTask}: a new-mail push to be shown, a counter
 * push to update the counters and the notification bar.
 */
public class NotificationPushListener implements PushMessagesTransport.MessageListener {
    private final Context mContext;

    public NotificationPushListener(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void onPushMessageReceived(PushMessage pushMessage) {
        String action;
        if (pushMessage instanceof NewMailPush) {
            action = ShowNotificationTask.ACTION_SHOW_NOTIFICATIONS;
        } else if (pushMessage instanceof CountPush) {
            action = ShowNotificationTask.ACTION_UPDATE_NOTIFICATIONS;
        } else {
            return;
        }
        Intent intent = new Intent(action);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(ShowNotificationTask.EXTRA_PUSH_MESSAGE, pushMessage);
        mContext.startService(intent);
    }

    @Override
    public void onCannotHandleReceivedMessage(Exception e) {
        ShowNotificationTask.refreshNotifications(mContext);
    }
}
