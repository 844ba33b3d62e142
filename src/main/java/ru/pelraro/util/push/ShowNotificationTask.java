package ru.pelraro.util.push;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import gmail.google.mail.app.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.AccountManagerWrapperProvider;
import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.PushSettingsActivity;
import ru.pelraro.mailbox.cmd.GetMailMessageCmd;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.BatchCommand;
import ru.pelraro.mailbox.cmd.database.InsertMailMessageFromPushCommand;
import ru.pelraro.mailbox.cmd.database.InsertPushCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailboxProfileCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Handles push-related intents on the service's worker thread, one at a time: new-mail pushes,
 * unread-counter pushes, clearing notifications and refreshing the notification bar for all
 * accounts.
 */
@LogConfig(logLevel = Level.V, logTag = "ShowNotificationTask")
public class ShowNotificationTask extends SafeInitIntentService {

    public static final String ACTION_SHOW_NOTIFICATIONS = "ru.pelraro.service.ShowNotificationTask";
    public static final String ACTION_UPDATE_NOTIFICATIONS = "ru.pelraro.service.UpdateNotificationTask";
    public static final String ACTION_DELETE_NOTIFICATIONS = "ru.pelraro.service.DeleteNotificationsTask";
    public static final String ACTION_DELETE_NOTIFICATION_FROM_PUSH = "ru.pelraro.service.DeleteNotificationFromPushTask";
    public static final String ACTION_REFRESH_NOTIFICATIONS = "ru.pelraro.service.RefreshNotificationTask";

    public static final String EXTRA_PUSH_MESSAGE = "pushMessage";

    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_FOLDER_ID = "folder_id";
    public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";
    public static final String EXTRA_MESSAGE_IDS = "message_id";
    public static final String EXTRA_THREAD_ID = "thread_id";

    public static final String EXTRA_FROM_PUSH = "from_push";

    private static final long BODY_REQUEST_TIMEOUT = 10;

    private static final int NOTIFICATION_MAIL_ACTION_ERROR_MASK = 0x20000000;

    public static final int COLOR = 0xff000000;

    private NotificationCleanerFactory mCleanerFactory;

    @SuppressWarnings("WeakerAccess")
    public ShowNotificationTask() {
        super("ShowNotificationTask");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The updater must exist before the cleaner factory, which receives it; subclasses can
        // supply their own through createNotificationUpdater.
        mNotificationUpdater = createNotificationUpdater();
        mCleanerFactory = new NotificationCleanerFactory(getApplicationContext(), mNotificationUpdater);
    }

    @NonNull
    protected NotificationUpdater createNotificationUpdater() {
        return new NotificationUpdater(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or one without an action is ignored.
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
                case ACTION_SHOW_NOTIFICATIONS:
                    // The extra is cast to NewMailPush here and to CountPush for updates; an
                    // action carrying the other push type throws ClassCastException.
                    if (intent.hasExtra(EXTRA_PUSH_MESSAGE)) {
                        NewMailPush pushMessage = (NewMailPush) intent.getSerializableExtra(EXTRA_PUSH_MESSAGE);
                        handleNewMessagePush(pushMessage);
                    }
                    break;
                case ACTION_UPDATE_NOTIFICATIONS:
                    if (intent.hasExtra(EXTRA_PUSH_MESSAGE)) {
                        CountPush countPush = (CountPush) intent.getSerializableExtra(EXTRA_PUSH_MESSAGE);
                        // Database and interrupt failures while applying the counter are dropped,
                        // so one bad counter push does not stop later intents.
                        try {
                            handleCounter(countPush);
                        } catch (SQLException | InterruptedException ignored) {
                        }
                    }
                    break;
                case ACTION_DELETE_NOTIFICATIONS:
                    handleClearNotifications(intent);
                    break;
                // Clearing runs before the sync request, so the bar reflects the removal even if
                // the sync is slow.
                case ACTION_DELETE_NOTIFICATION_FROM_PUSH:
                    handleClearNotifications(intent);
                    handleSyncOnPush();
                    break;
                case ACTION_REFRESH_NOTIFICATIONS:
                    onRefreshNotifications();
                    break;
            }
        }
    }

    /**
     * A total of zero clears notifications for every account; an account count of zero clears only
     * that profile; otherwise the stored unread count is updated and the bar refreshed. The widget
     * counter is updated in every branch.
     */
    private void handleCounter(CountPush countPush) throws SQLException, InterruptedException {

        AccountManagerFacade accountManagerFacade = Authenticator.getFacade(getApplication());
        if (countPush.getCounter() == 0) {
            for (Account account : accountManagerFacade.getAccountsByType2("gmail.google.mail.app")) {
                handleDeleteNotification(account.name);
            }
        } else if (countPush.getCounterAccount() == 0) {
            handleDeleteNotification(countPush.getProfileId());
        } else {
            Account[] accounts = accountManagerFacade.getAccountsByType2("gmail.google.mail.app");
            CommonDataManager commonDataManager = CommonDataManager.from(getApplicationContext());
            for (Account account : accounts) {
                // Only an account whose name matches the push's profile id gets the new unread
                // count; an unknown id updates nothing here.
                if (account.name.equals(countPush.getProfileId())) {
                    commonDataManager.setUnreadCount(this, account.name, countPush.getCounterAccount());
                }
            }
            // The bar is refreshed only when push is enabled in settings; the unread count above
            // is stored either way.
            if (BaseSettingsActivity.isPushEnabled(this)) {
                updateOnPush(countPush);
            }
        }

        AppWidgetHelper.updateCounter(this, countPush.getCounter());
    }

    private void handleClearNotifications(Intent intent) {
        NotificationCleaner cleaner = mCleanerFactory.getCleaner(intent);
        try {
            cleaner.clear();
        } catch (SQLException | InterruptedException ignored) {
        }
    }

    private void handleDeleteNotification(String accountName) throws SQLException, InterruptedException {
        new BaseNotificationCleaner(getApplicationContext(), mNotificationUpdater, accountName).clear();
    }

    private void handleNewMessagePush(NewMailPush pushMessage) {
        if (pushMessage != null) {
            updateOnPush(pushMessage);
        }
    }

    /**
     * Syncs only the profile of the current mailbox context, not necessarily the one named in the
     * push; nothing happens when no profile is set.
     */
    private void handleSyncOnPush() {
        CommonDataManager commonDataManager = CommonDataManager.from(getApplicationContext());
        MailboxProfile mailboxProfile = commonDataManager.getMailboxContext().getProfile();
        if (mailboxProfile != null) {
            Account account = new Account(mailboxProfile.getLogin(), "gmail.google.mail.app");
            commonDataManager.requestSync(account, "gmail.google.mail.app.offline", createSyncBundle());
        }
    }

    /**
     * Manual plus expedited asks the sync framework to run at once; the sync type follows the
     * thread-mode setting.
     */
    private Bundle createSyncBundle() {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        if (BaseSettingsActivity.isThreadModeEnabled(getApplicationContext())) {
            extras.putString("sync_type_extra", "sync_type_push_threads");
        } else {
            extras.putString("sync_type_extra", "sync_type_push_messages");
        }
        return extras;
    }

    /**
     * A push for a profile missing from the database triggers push unregistration for that id, so
     * the server stops sending for it.
     */
    private void updateOnPush(PushMessage pushMessage) {
        String profileId = pushMessage.getProfileId();
        MailboxProfile profileInPush = getPushProfile(profileId);

        if (profileInPush == null) {
            tryUnregisterFromPush(profileId);
            sendPushReceivedButNotShow("profileInPush == null");
        } else {
            AccountManagerFacade accountManagerFacade = ((AccountManagerWrapperProvider) getApplication()).getAccountManagerWrapper();

            if (needUpdateNotificationBar(accountManagerFacade, profileInPush.getLogin())) {
                boolean silentAlert = true;
                if (pushMessage instanceof NewMailPush) {
                    // Both inserts must succeed; the second is skipped when the first fails, and
                    // then no notification is shown.
                    if (!insertNewMailPush((NewMailPush) pushMessage) || !insertMailInDB((NewMailPush) pushMessage)) {
                        sendPushReceivedButNotShow("!insertMailInDB fail");
                        return;
                    }
                    // Counter pushes always update silently; only new-mail pushes may alert, and
                    // not inside the do-not-disturb range.
                    silentAlert = isSilentPush();
                    // Waits up to BODY_REQUEST_TIMEOUT seconds for the body so the notification
                    // can show it; this blocks the worker thread.
                    loadMessageContent(new BaseMailboxContext(profileInPush), ((NewMailPush) pushMessage).getMessageId(), profileId);
                }
                mNotificationUpdater.updateNotificationsBar(profileId, silentAlert, new ArrayList<NewMailPush>());
            } else {
                sendPushReceivedButNotShow("needShowPushNow()= " + needShowPushNow() + " MailboxProfile.isUnauthorized = " + MailboxProfile.isUnauthorized(profileInPush.getLogin(), accountManagerFacade) + " MailboxProfile.isAccountDeleted" +
                        MailboxProfile.isAccountDeleted(accountManagerFacade, profileInPush.getLogin()) + " BaseSettingsActivity.isPushEnabled()= " + BaseSettingsActivity.isPushEnabled(this));
            }
            // Settings are resent after an earlier failed send, and also whenever push is
            // disabled, so the server learns the disabled state.
            if (haveNotSendedSettings() || !BaseSettingsActivity.isPushEnabled(this)) {
                SettingsUtil.sendSettingsAllAccounts(this, BaseSettingsActivity.isPushEnabled(this), null);
            }
        }
    }

    private void loadMessageContent(MailboxContext mailboxContext, String messageId, String accountId) {
        GetMailMessageCmd.GetMailMessageParams getMailMessageParams = new GetMailMessageCmd.GetMailMessageParams(messageId, accountId, false);
        final GetMailMessageCmd getMailMessageCmd = new GetMailMessageCmd(getApplicationContext(), mailboxContext,
                getMailMessageParams, RequestInitiator.STANDARD);
        Future futureResponse = RequestArbitor.from(getApplicationContext()).submit(getMailMessageCmd);
        try {
            //noinspection ResultOfMethodCallIgnored
            futureResponse.get(BODY_REQUEST_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException ignored) {
        }
    }

    @Analytics
    private void sendPushReceivedButNotShow(String error) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Error", String.valueOf(error));
        // The Object cast lets the instanceof check compile for a type unrelated to this class.
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("pushReceivedButNotShow_Error", map);
        }
    }

    private boolean isSilentPush() {
        return BaseSettingsActivity.isDontDisturbEnabled(this) && isTimeInSilentRange(System.currentTimeMillis());
    }

    /**
     * All four conditions must hold: not hidden by do-not-disturb, account authorized, account not
     * deleted, push enabled.
     */
    private boolean needUpdateNotificationBar(AccountManagerFacade accountManagerFacade, String profileLogin) {
        return needShowPushNow() && !MailboxProfile.isUnauthorized(profileLogin, accountManagerFacade) &&
                !MailboxProfile.isAccountDeleted(accountManagerFacade, profileLogin) && BaseSettingsActivity.isPushEnabled(this);
    }

    private void onRefreshNotifications() {
        AccountManagerFacade accountManagerFacade = Authenticator.getFacade(getApplication());
        CommonDataManager commonDataManager = CommonDataManager.from(getApplicationContext());

        // Refresh is always silent, so re-rendering the bar never plays an alert.
        for (MailboxProfile profile : commonDataManager.getAccountsFromDB()) {
            if (needUpdateNotificationBar(accountManagerFacade, profile.getLogin())) {
                mNotificationUpdater.updateNotificationsBar(profile.getLogin(), true, new ArrayList<NewMailPush>());
            }
        }
    }

    /**
     * Only the time of day of from and to counts; their dates are moved to the current day before
     * comparing. Bounds are exclusive. Example: 22:00 to 07:00 wraps midnight, so 23:30 and 06:00
     * are inside and 12:00 is outside.
     */
    public static boolean isCurrentTimeInRange(long fromMills, long toMills, long currentMills) {
        Calendar from = new GregorianCalendar();
        from.setTimeInMillis(fromMills);

        Calendar to = new GregorianCalendar();
        to.setTimeInMillis(toMills);

        Calendar currentCalendar = new GregorianCalendar();
        currentCalendar.setTimeInMillis(currentMills);

        // Calendar.set(year, month, day) keeps the hour, minute and second of from and to.
        from.set(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH));
        to.set(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH));

        if (to.before(from)) {
            // range wraps over midnight: inside unless strictly between end and start
            return !(currentCalendar.after(to) && currentCalendar.before(from));
        } else {
            return currentCalendar.after(from) && currentCalendar.before(to);
        }
    }

    private boolean needShowPushNow() {
        if (BaseSettingsActivity.isDontDisturbEnabled(this)) {
            BaseSettingsActivity.PushDisturbMode mode = PushSettingsActivity.getPushDisturbMode(this);
            return needShowInDontDisturbMode(mode);
        } else {
            return true;
        }
    }

    /**
     * SILENT shows the notification but without sound; DONT_SHOW hides it only inside the range;
     * any other mode hides it.
     */
    private boolean needShowInDontDisturbMode(BaseSettingsActivity.PushDisturbMode mode) {
        switch (mode) {
            case SILENT:
                return true;
            case DONT_SHOW:
                return isTimeOutOfSilentRange(System.currentTimeMillis());
            default:
                return false;
        }
    }

    private boolean isTimeOutOfSilentRange(long time) {
        return !isTimeInSilentRange(time);
    }

    private boolean isTimeInSilentRange(long time) {
        long silentRangeStart = BaseSettingsActivity.getSilentRangeStart(this);
        long silentRangeEnd = BaseSettingsActivity.getSilentRangeEnd(this);
        return isCurrentTimeInRange(silentRangeStart, silentRangeEnd, time);
    }

    private boolean haveNotSendedSettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getBoolean("send_push_settings_fail", false);
    }

    private void tryUnregisterFromPush(String profileId) {
        // Only the id is needed to unregister, so the password is left empty.
        MailboxProfile profile = new MailboxProfile(profileId, "");
        SettingsUtil.unregisterAccount(getApplicationContext(), profile);
    }

    @Nullable
    private MailboxProfile getPushProfile(String profileId) {
        SelectMailboxProfileCommand command = new SelectMailboxProfileCommand(getApplicationContext(), profileId);
        AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) BatchCommand.createBatch(command).execute();
        if (!AbstractDaoCommand.statusOK(response)) {
            return null;
        }
        return (MailboxProfile) response.getItem();
    }

    /**
     * ORs a fixed high bit into the hash so error ids differ from ids without that bit; different
     * profiles can still collide when their hashes match.
     */
    public static int getErrorNotificationId(String profileId) {
        return NOTIFICATION_MAIL_ACTION_ERROR_MASK | profileId.hashCode();
    }

    private boolean insertNewMailPush(NewMailPush pushMessage) {
        InsertPushCommand insertPushCommand = new InsertPushCommand(getApplicationContext(), pushMessage);
        AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) BatchCommand.createBatch(insertPushCommand).execute();
        // The push counts as new only when exactly one row was inserted; zero rows means it was
        // already stored, which stops repeat notifications.
        return AbstractDaoCommand.statusOK(response) && response.getCount() == 1;
    }

    private boolean insertMailInDB(NewMailPush pushMessage) {
        InsertMailMessageFromPushCommand insertMailMessageFromPushCommand = new InsertMailMessageFromPushCommand(
                getApplicationContext(), pushMessage);
        AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) BatchCommand.createBatch(insertMailMessageFromPushCommand)
                .execute();
        if (!AbstractDaoCommand.statusOK(response)) {
            return false;
        }
        MailMessage temp = (MailMessage) response.getItem();
        return temp != null;
    }

    private static PendingIntent getErrorNotificationClickIntent(Context context, String profileId, long folderId) {
        Intent intent = new Intent(context.getString(R.string.action_show_push_message_in_folder));
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("error_push", true);
        intent.putExtra("profile_id", profileId);
        intent.putExtra(EXTRA_FOLDER_ID, folderId);
        // The hash as request code keeps one pending intent per profile; FLAG_UPDATE_CURRENT
        // replaces its extras, and FLAG_ONE_SHOT lets it fire once.
        return PendingIntent.getActivity(context, profileId.hashCode(), intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns null when the system reports a zero large-icon size. The smaller of height and width
     * gives a square icon, then the sender avatar, or the default avatar as fallback, is scaled
     * and cropped.
     */
    @Nullable
    public static Bitmap getAvatar(Context context, String senderName, String senderEmail, boolean clearSender) {
        int size = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
        size = Math.min(size, width);
        Bitmap result = null;
        if (size > 0) {
            Bitmap bitmap = null;
            if (clearSender) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_app);
            } else if (!TextUtils.isEmpty(senderName) && !TextUtils.isEmpty(senderEmail)) {
                MailApplication mailApplication = (MailApplication)context.getApplicationContext();
                BitmapDrawable d = mailApplication.getImageLoader()
                        .getAvatarDrawable(senderName, senderEmail, context.getApplicationContext(), null);
                if (d != null) {
                    bitmap = d.getBitmap();
                }
            }

            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar);
            }

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
            result = getCroppedBitmap(scaledBitmap);
        }

        return result;
    }

    /**
     * On Lollipop and later an opaque circle is drawn first and SRC_IN keeps only the pixels
     * inside it, giving a round avatar; earlier versions get a plain square copy.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = COLOR;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        paint.setColor(color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f,
                    bitmap.getWidth() / 2f, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }

        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
    public static void clearNotification(ClearNotificationConfig config) {
        config.getContext().startService(config.getClearIntent());
    }

    public static void clearActionErrorNotification(Context context, String accountName) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(getErrorNotificationId(accountName));
    }

    public static void showErrorNotification(Context context, String title, String text,
                                             String profileId, long folderId) {
        // The old error notification for this profile is cancelled first so at most one is shown.
        clearActionErrorNotification(context, profileId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_app);

        builder.setContentTitle(title)
                .setContentText(text)
                .setContentIntent(getErrorNotificationClickIntent(context, profileId, folderId))
                .setSmallIcon(R.drawable.ic_status_bar)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setLights(0, 0, 0)
                .setVisibility(BaseSettingsActivity.PushPrivacy.PUBLIC.getMode());

        if (bm != null) {
            builder.setLargeIcon(bm);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(getErrorNotificationId(profileId), builder.build());
    }

    /**
     * Uses the bare mask as id, so it never matches a per-profile error id unless a profile's hash
     * is zero; it has no click intent.
     */
    private static void showErrorNotification(Context context, String title, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_app);

        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_status_bar)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setLights(0, 0, 0)
                .setVisibility(BaseSettingsActivity.PushPrivacy.PUBLIC.getMode());

        if (bm != null) {
            builder.setLargeIcon(bm);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_MAIL_ACTION_ERROR_MASK, builder.build());
    }

    public static void refreshNotifications(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_REFRESH_NOTIFICATIONS);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    public boolean isAllSingleMessageInThreads(List<Entity.FolderAndPush> folderAndPushes) {
        return mNotificationUpdater.isAllSingleMessageInThreads(folderAndPushes);
    }

    /**
     * Shows a registration error only when availability changes from available or unknown to
     * failing, so repeated failures do not notify again; success resets the flag.
     */
    public static class GcmAvailableStatusListener implements PushMessagesTransport.RegistrationListener {

        private static final String KEY_GCM_ERROR = "gcm_error";

        private final Context mContext;
        private final DefaultPushUpdater.PushHistory mPushHistory;

        public GcmAvailableStatusListener(Context mContext) {
            this.mContext = mContext;
            mPushHistory = new SingleFlagHistory(mContext, KEY_GCM_ERROR);
        }
        @Override
        public void onRegistered() {
            mPushHistory.storeCurrentState(true);
        }

        @Override
        public void onCannotRegister(Exception e) {
            if (e instanceof SecurityException) {
                if (mContext != null) {
                    if (!mPushHistory.hasRecord() || mPushHistory.wasAvailableLastTime()) {
                        showErrorNotification(mContext,
                                mContext.getString(R.string.error),
                                mContext.getString(R.string.gcm_registration_error));
                        mPushHistory.storeCurrentState(false);
                    }
                }
            }
        }

        @Override
        public void onUnregistered() {
            mPushHistory.storeCurrentState(true);
        }

        @Override
        public void onCannotUnregister(Exception e) {
            if (e instanceof SecurityException) {
                if (mContext != null) {
                    if (!mPushHistory.hasRecord() || mPushHistory.wasAvailableLastTime()) {
                        showErrorNotification(mContext,
                                mContext.getString(R.string.error),
                                mContext.getString(R.string.gcm_unregistration_error));
                        mPushHistory.storeCurrentState(false);
                    }
                }
            }
        }
    }

    private NotificationUpdater mNotificationUpdater;

    /**
     * Carries the parameters of a clear request; unset fields are left out of the intent, so the
     * cleaner sees only what was given.
     */
    public static final class ClearNotificationConfig {

        private final Context mContext;
        private final String mProfileId;
        private long folderId = -1;
        private String[] messageIds;
        private String threadId;

        private ClearNotificationConfig(Context context, String profileId) {
            mContext = context;
            mProfileId = profileId;
        }

        Context getContext() {
            return mContext;
        }

        Intent getClearIntent() {
            Intent intent = new Intent();
            intent.setAction(ShowNotificationTask.ACTION_DELETE_NOTIFICATIONS);
            intent.putExtra(ShowNotificationTask.EXTRA_ACCOUNT_ID, mProfileId);
            // A negative folder id, the default -1, means no folder filter.
            if (folderId >= 0) {
                intent.putExtra(ShowNotificationTask.EXTRA_FOLDER_ID, folderId);
            }
            if (messageIds != null && messageIds.length > 0) {
                intent.putExtra(ShowNotificationTask.EXTRA_MESSAGE_IDS, messageIds);
            }
            if (!TextUtils.isEmpty(threadId)) {
                intent.putExtra(ShowNotificationTask.EXTRA_THREAD_ID, threadId);
            }
            intent.setPackage(mContext.getPackageName());
            return intent;
        }

        public static class Builder {
            private final Context context;
            private final String profileId;
            private long folderId = -1;
            private String[] messageIds;
            private String threadId;

            public Builder(Context context, String profileId) {
                this.context = context;
                this.profileId = profileId;
            }

            public Builder setMessageIds(String[] messageIds) {
                // Copies the array so later changes by the caller do not alter the request; a null
                // array throws NullPointerException.
                this.messageIds = Arrays.copyOf(messageIds, messageIds.length);
                return this;
            }

            public Builder setFolderId(long folderId) {
                this.folderId = folderId;
                return this;
            }

            public Builder setThreadId(String threadId) {
                this.threadId = threadId;
                return this;
            }

            public ClearNotificationConfig build() {
                ClearNotificationConfig config = new ClearNotificationConfig(context, profileId);
                if (messageIds != null && messageIds.length > 0) {
                    config.messageIds = messageIds;
                }
                if (folderId >= 0) {
                    config.folderId = folderId;
                }
                if (!TextUtils.isEmpty(threadId)) {
                    config.threadId = threadId;
                }
                return config;
            }
        }
    }
}
