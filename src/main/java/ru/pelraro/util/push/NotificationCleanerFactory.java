package ru.pelraro.util.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Picks the cleaner for a clear request ({@link ShowNotificationTask.ClearNotificationConfig}):
 * of one thread, of some messages, of one folder, or of the whole account.
 */
public class NotificationCleanerFactory {
    private final Context mContext;
    private final NotificationUpdater mUpdater;

    public NotificationCleanerFactory(Context context, NotificationUpdater updater) {
        mContext = context;
        mUpdater = updater;
    }

    public NotificationCleaner getCleaner(Intent intent) {
        String profileId = intent.getStringExtra(ShowNotificationTask.EXTRA_ACCOUNT_ID);
        String threadId = intent.getStringExtra(ShowNotificationTask.EXTRA_THREAD_ID);
        String[] messageIds = intent.getStringArrayExtra(ShowNotificationTask.EXTRA_MESSAGE_IDS);
        long folderId = intent.getLongExtra(ShowNotificationTask.EXTRA_FOLDER_ID, -1);
        if (!TextUtils.isEmpty(threadId)) {
            return new ThreadNotificationCleaner(mContext, mUpdater, profileId, threadId);
        } else if (messageIds != null && messageIds.length > 0) {
            return new MessageNotificationCleaner(mContext, mUpdater, profileId, messageIds);
        } else if (folderId >= 0) {
            return new FolderNotificationCleaner(mContext, mUpdater, profileId, folderId);
        }
        return new BaseNotificationCleaner(mContext, mUpdater, profileId);
    }
}
