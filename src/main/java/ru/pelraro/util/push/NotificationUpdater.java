package ru.pelraro.util.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.PushSettingsActivity;
import ru.pelraro.mailapp.service.MailServiceImpl;
import ru.pelraro.mailbox.cmd.CollectingDbCallback;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.BatchCommand;
import ru.pelraro.mailbox.cmd.database.GetPushDbCommandInProfile;
import ru.pelraro.mailbox.cmd.database.GroupPushAndFoldersCommand;
import ru.pelraro.mailbox.cmd.database.PushDbCommandBase;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ParsedAddress;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Draws the new-mail notification of each account from the pushes stored for it (table
 * "notification"): one message shows its sender, subject and snippet; several show their count and
 * a line for each. A tap opens the message (or the thread, or the folder for several), swiping the
 * notification away clears the stored pushes; its actions mark read, delete or answer the messages.
 * The sender and the subject are hidden as the privacy settings ask; sound and vibration follow the notification settings unless the update is silent.
 */
@LogConfig(logLevel = Level.D, logTag = "NotificationUpdater")
public class NotificationUpdater {
    private static final Log LOG = Log.getLog(NotificationUpdater.class);

    static final String CHANNEL_ID = "new_mail";
    private static final int MAX_LINES = 5;

    private final Context mContext;

    public NotificationUpdater(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Rebuilds the notification of the account from its stored pushes, or removes it when none is
     * left.
     *
     * @param silent whether the update may not play a sound or vibrate
     * @param removedPushes the pushes cleared just before, no longer shown
     */
    public void updateNotificationsBar(String profileId, boolean silent, List<NewMailPush> removedPushes) {
        List<NewMailPush> pushes = loadPushes(profileId);
        if (removedPushes != null && !removedPushes.isEmpty()) {
            LOG.d(removedPushes.size() + " pushes removed from the notification of " + profileId);
        }
        if (pushes.isEmpty()) {
            hideSummaryNotification(profileId);
            return;
        }
        List<Entity.FolderAndPush> folderAndPushes = groupWithFolders(pushes, profileId);
        Notification notification = buildNotification(profileId, folderAndPushes, silent);
        getNotificationManager().notify(getNotificationId(profileId), notification);
    }

    public void hideSummaryNotification(String profileId) {
        getNotificationManager().cancel(getNotificationId(profileId));
    }

    /**
     * @return whether none of the pushes belongs to a thread of several messages.
     */
    public boolean isAllSingleMessageInThreads(List<Entity.FolderAndPush> folderAndPushes) {
        for (Entity.FolderAndPush folderAndPush : folderAndPushes) {
            if (folderAndPush.getPush().isThreadHasMultipleMessages()) {
                return false;
            }
        }
        return true;
    }

    static int getNotificationId(String profileId) {
        return profileId == null ? 0 : profileId.hashCode();
    }

    private List<NewMailPush> loadPushes(String profileId) {
        GetPushDbCommandInProfile command = new GetPushDbCommandInProfile(mContext,
                new PushDbCommandBase.PushDbParams(profileId), new CollectingDbCallback());
        AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) BatchCommand.createBatch(command).execute();
        if (!AbstractDaoCommand.statusOK(response) || response.getList() == null) {
            return Collections.emptyList();
        }
        @SuppressWarnings("unchecked")
        List<NewMailPush> pushes = (List<NewMailPush>) response.getList();
        return pushes;
    }

    @SuppressWarnings("unchecked")
    private List<Entity.FolderAndPush> groupWithFolders(List<NewMailPush> pushes, String profileId) {
        Object response = BatchCommand.createBatch(new GroupPushAndFoldersCommand(mContext,
                new GroupPushAndFoldersCommand.FoldersParams(pushes, profileId))).execute();
        if (AbstractDaoCommand.statusOK(response)) {
            Object pairs = ((AsyncDbHandler.CommonResponse) response).getObj();
            if (pairs != null) {
                return (List<Entity.FolderAndPush>) pairs;
            }
        }
        List<Entity.FolderAndPush> result = new ArrayList<>();
        for (NewMailPush push : pushes) {
            result.add(new Entity.FolderAndPush(null, push));
        }
        return result;
    }

    private Notification buildNotification(String profileId, List<Entity.FolderAndPush> folderAndPushes, boolean silent) {
        NewMailPush latest = folderAndPushes.get(0).getPush();
        boolean hideSender = PushSettingsActivity.isPrivacySenderEnabled(mContext);
        boolean hideSubject = PushSettingsActivity.isPrivacySubjectEnabled(mContext);
        int count = folderAndPushes.size();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, getChannelId())
                .setSmallIcon(R.drawable.ic_status_bar)
                .setWhen(latest.getTimestamp())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setNumber(count)
                .setCategory(NotificationCompat.CATEGORY_EMAIL)
                .setVisibility(PushSettingsActivity.getPushPrivacy(mContext).getMode())
                .setSubText(profileId)
                .setContentIntent(createOpenIntent(profileId, folderAndPushes))
                .setDeleteIntent(createClearIntent(profileId));
        addMailActions(builder, profileId, folderAndPushes);

        if (count == 1) {
            String sender = hideSender ? mContext.getString(R.string.notification_new_mail) : senderName(latest);
            String subject = hideSubject ? null : latest.getSubject();
            builder.setContentTitle(sender).setContentText(subject);
            if (!hideSubject && !TextUtils.isEmpty(latest.getSnippet())) {
                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(join(subject, latest.getSnippet(), "\n")));
            }
            ParsedAddress address = new ParsedAddress(latest.getSender());
            Bitmap avatar = ShowNotificationTask.getAvatar(mContext, address.getName(), address.getEmail(), hideSender);
            if (avatar != null) {
                builder.setLargeIcon(avatar);
            }
        } else {
            String title = mContext.getResources().getQuantityString(R.plurals.notification_new_messages, count, count);
            Set<String> senders = new LinkedHashSet<>();
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(title);
            for (int i = 0; i < folderAndPushes.size(); i++) {
                NewMailPush push = folderAndPushes.get(i).getPush();
                String sender = hideSender ? mContext.getString(R.string.notification_new_mail) : senderName(push);
                senders.add(sender);
                if (i < MAX_LINES) {
                    style.addLine(hideSubject ? sender : join(sender, push.getSubject(), ": "));
                }
            }
            builder.setContentTitle(title)
                    .setContentText(TextUtils.join(", ", senders))
                    .setStyle(style);
        }

        if (!silent) {
            applyAlert(builder);
        } else {
            builder.setOnlyAlertOnce(true);
        }
        return builder.build();
    }

    private void applyAlert(NotificationCompat.Builder builder) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        Uri sound = PushSettingsActivity.getCurrentSoundUri(mContext);
        if (sound != null) {
            builder.setSound(sound);
        }
        if (preferences.getBoolean("push_vibration", true)) {
            builder.setVibrate(new long[]{0, 300, 200, 300});
        }
        builder.setLights(0xff0000ff, 1000, 2000);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    /**
     * One message opens in the reader (its thread in thread mode when the thread holds several);
     * several open the folder of the newest one.
     */
    private PendingIntent createOpenIntent(String profileId, List<Entity.FolderAndPush> folderAndPushes) {
        NewMailPush latest = folderAndPushes.get(0).getPush();
        int action;
        if (folderAndPushes.size() > 1) {
            action = R.string.action_show_push_message_in_folder;
        } else if (BaseSettingsActivity.isThreadModeEnabled(mContext) && !isAllSingleMessageInThreads(folderAndPushes)) {
            action = R.string.action_show_push_thread_message;
        } else {
            action = R.string.action_show_push_message;
        }
        Intent intent = new Intent(mContext.getString(action));
        intent.setPackage(mContext.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ShowNotificationTask.EXTRA_FROM_PUSH, true);
        intent.putExtra("profile_id", profileId);
        intent.putExtra(ShowNotificationTask.EXTRA_FOLDER_ID, latest.getFolderId());
        intent.putExtra("extra_mail_header_info", (android.os.Parcelable) new MailViewFragment.PushMessageHeaderInfo(latest));
        return PendingIntent.getActivity(mContext, getNotificationId(profileId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
    }

    /**
     * The shown messages can be marked read or deleted from the notification; a single one can be
     * answered with a typed or spoken reply. {@link MailServiceImpl} does the work.
     */
    private void addMailActions(NotificationCompat.Builder builder, String profileId, List<Entity.FolderAndPush> folderAndPushes) {
        String[] mails = new String[folderAndPushes.size()];
        for (int i = 0; i < mails.length; i++) {
            mails[i] = folderAndPushes.get(i).getPush().getMessageId();
        }
        builder.addAction(R.drawable.ic_action_read_contrast, mContext.getString(R.string.mark_as_read),
                createMailActionIntent("ru.pelraro.mailapp.service.MARK_READ_MAIL", profileId, mails, immutableFlag()));
        builder.addAction(R.drawable.ic_action_delete_contrast, mContext.getString(R.string.action_delete),
                createMailActionIntent("ru.pelraro.mailapp.service.REMOVE_MAIL", profileId, mails, immutableFlag()));
        if (mails.length == 1) {
            // the reply text is filled into the intent when sent, so it must stay mutable
            PendingIntent reply = createMailActionIntent("ru.pelraro.mailapp.service.REPLY_MAIL", profileId, mails,
                    Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_action_reply,
                    mContext.getString(R.string.mailbox_reply_all_to_sender), reply)
                    .addRemoteInput(new RemoteInput.Builder(ShowNotificationTask.EXTRA_VOICE_REPLY)
                            .setLabel(mContext.getString(R.string.mailbox_reply_all_to_sender)).build())
                    .build());
        }
    }

    private PendingIntent createMailActionIntent(String action, String profileId, String[] mails, int mutability) {
        Intent intent = new Intent(mContext, MailServiceImpl.class).setAction(action)
                .putExtra("account", profileId)
                .putExtra("mails", mails);
        return PendingIntent.getService(mContext, getNotificationId(profileId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | mutability);
    }

    private PendingIntent createClearIntent(String profileId) {
        Intent intent = new ShowNotificationTask.ClearNotificationConfig.Builder(mContext, profileId).build().getClearIntent();
        return PendingIntent.getService(mContext, getNotificationId(profileId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
    }

    private static int immutableFlag() {
        return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    private String getChannelId() {
        return getChannelId(mContext);
    }

    /**
     * The app's notification channel with the sound and vibration of the notification settings, made
     * on first use. A channel's sound and vibration can't change once made, so its id follows them
     * and the channel of former settings is deleted.
     */
    static String getChannelId(Context context) {
        Uri sound = PushSettingsActivity.getCurrentSoundUri(context);
        boolean vibrate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_vibration", true);
        String id = CHANNEL_ID + "_" + sound + "_" + vibrate;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(id) == null) {
                for (NotificationChannel former : manager.getNotificationChannels()) {
                    if (former.getId().startsWith(CHANNEL_ID)) {
                        manager.deleteNotificationChannel(former.getId());
                    }
                }
                NotificationChannel channel = new NotificationChannel(id,
                        context.getString(R.string.notification_new_mail), NotificationManager.IMPORTANCE_HIGH);
                channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                channel.enableVibration(vibrate);
                manager.createNotificationChannel(channel);
            }
        }
        return id;
    }

    private static String senderName(NewMailPush push) {
        ParsedAddress address = new ParsedAddress(push.getSender());
        return TextUtils.isEmpty(address.getName()) ? address.getEmail() : address.getName();
    }

    private static String join(@Nullable String first, @Nullable String second, String separator) {
        if (TextUtils.isEmpty(first)) {
            return second == null ? "" : second;
        }
        return TextUtils.isEmpty(second) ? first : first + separator + second;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
