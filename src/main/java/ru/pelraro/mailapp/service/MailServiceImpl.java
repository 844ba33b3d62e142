/*
 * Started service that carries out mail actions delivered as intents. onStartCommand hands each
 * intent to processIntent, which reads the account, clears the matching notification and
 * dispatches on the action to delete, archive, mark read, flag, spam or reply. Each action becomes
 * a ServiceAccessEvent that is tracked by the watcher, attached to this service and run through
 * the accessor against the DataManager. Events report access problems back here, where they become
 * error notifications, and report completion through onEventFinished, which stops the service once
 * no event is pending. onDestroy marks the service dead so later enqueues are dropped.
 */
package ru.pelraro.mailapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessEvent;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.DataManagerAccessProcessor;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.FolderResolveProcessor;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SimpleAccessorWrapper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ShowNotificationTask;

@LogConfig(logTag = "MailServiceImpl", logLevel = Level.D)
public class MailServiceImpl extends Service implements AccessibilityErrorDelegate, DataManagerAccessProcessor.Host,
        FolderResolveProcessor.Host {

    /**
     * Taken from the application in onCreate and shared with every event through getDataManager.
     */
    private DataManager dataManager;
    private SimpleAccessor accessor;
    /**
     * Holds the events still pending; its size reaching zero is what stops the service.
     */
    private final DetachableWatcher<MailServiceImpl> watcher = new DetachableWatcher<MailServiceImpl>();

    private final DataManagerAccessProcessor dataManagerProcessor = new DataManagerAccessProcessor();
    private final FolderResolveProcessor folderProcessor = new FolderResolveProcessor();
    /**
     * Id of the latest start; stopSelf(int) stops the service only for the most recent start id,
     * which this field holds because each start overwrites it.
     */
    private int startId;
    /**
     * Account of the most recent intent, read by the pin, permission and accessibility error
     * notifications.
     */
    private String accountName;
    /**
     * True between onCreate and onDestroy; enqueue drops events once it is false.
     */
    private boolean alive;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fails with ClassCastException if the application is not a MailApplication.
        dataManager = ((MailApplication) getApplication()).getDataManager();
        // Both processors call back into this service as their host for data-manager and folder
        // problems.
        dataManagerProcessor.setHost(this);
        folderProcessor.setHost(this);
        accessor = new SimpleAccessorWrapper(new SimpleAccessor(this, dataManager));
        alive = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; work arrives only through started intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        // With no intent there is nothing to do, so this start is stopped at once.
        if (intent == null) {
            stopSelf(startId);
        } else {
            processIntent(intent);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to deliver a null intent.
        return START_NOT_STICKY;
    }

    void processIntent(Intent intent) {
        // Throws before any other step if the account extra is missing or empty.
        accountName = readAccount(intent);
        ShowNotificationTask.ClearNotificationConfig.Builder builder = new ShowNotificationTask
                .ClearNotificationConfig.Builder(this, accountName);
        // Notifications are cleared for the listed mails when any are given, otherwise the builder
        // gets no message ids; this runs before the action is checked, so even an unknown action
        // clears them.
        String[] mails = intent.getStringArrayExtra("mails");
        if (mails != null && mails.length > 0) {
            builder.setMessageIds(mails);
        }
        ShowNotificationTask.clearNotification(builder.build());
        String action = intent.getAction();
        // Every branch except reply passes the whole mail id array; readMailIds throws if it is
        // null or empty.
        if ("ru.pelraro.mailapp.service.MARK_READ_MAIL".equals(action)) {
            markRead(accountName, readMailIds(intent));
        } else if ("ru.pelraro.mailapp.service.REMOVE_MAIL".equals(action)) {
            deleteMails(accountName, readMailIds(intent));
        } else if ("ru.pelraro.mailapp.service.MARK_FLAG_MAIL".equals(action)) {
            flagMails(accountName, readMailIds(intent));
        } else if ("ru.pelraro.mailapp.service.MARK_SPAM_MAIL".equals(action)) {
            markSpam(accountName, readMailIds(intent));
        } else if ("ru.pelraro.mailapp.service.ARCHIVE_MAIL".equals(action)) {
            archiveMails(accountName, readMailIds(intent));
        } else if ("ru.pelraro.mailapp.service.REPLY_MAIL".equals(action)) {
            replyFromIntent(intent, accountName);
        } else {
            // Unrecognized actions throw IllegalArgumentException out of onStartCommand.
            throw new IllegalArgumentException("unknown action in intent " + action);
        }
    }

    private void replyFromIntent(Intent intent, String accountName) {
        String[] mails = readMailIds(intent);
        // Exactly one message id is allowed; two ids, for example, throw with mails.length=2.
        if (mails.length != 1) {
            throw new IllegalArgumentException("Can reply only 1 message, mails.length=" + mails.length);
        }
        String reply = readReplyText(intent);
        // A null or empty reply enqueues nothing.
        if (!TextUtils.isEmpty(reply)) {
            replyToMail(accountName, mails[0], reply);
        }
    }

    /**
     * Rejects a null or empty account extra, putting the intent in the message.
     */
    String readAccount(Intent intent) {
        String account = intent.getStringExtra("account");
        if (TextUtils.isEmpty(account)) {
            throw new IllegalArgumentException("Empty account in intent " + intent);
        }
        return account;
    }

    /**
     * Rejects a missing or empty mails array, so callers always get at least one id.
     */
    String[] readMailIds(Intent intent) {
        String[] mails = intent.getStringArrayExtra("mails");
        if (mails == null || mails.length == 0) {
            throw new IllegalArgumentException("Empty mails array in intent " + intent);
        }
        return mails;
    }

    private static String readReplyText(Intent intent) {
        // RemoteInput results are null when the intent carries no remote input, which yields an
        // empty reply; otherwise the text is read under the extra_voice_reply key.
        Bundle remote = RemoteInput.getResultsFromIntent(intent);
        return remote != null ? remote.getCharSequence("extra_voice_reply").toString() : "";
    }

    void onEventFinished(AccessEvent<MailServiceImpl> event) {
        // Removing the finished event before checking the count means the service stops only after
        // its last pending event completes.
        watcher.remove(event);
        if (watcher.size() == 0) {
            stopSelf(startId);
        }
    }

    void enqueue(ServiceAccessEvent accessEvent) {
        // After onDestroy, events are silently dropped.
        if (alive) {
            // Tracking and attaching come before access, so a completion or error callback raised
            // during access already finds the event in the watcher and the service attached.
            watcher.add(accessEvent);
            accessEvent.onAttach(this);
            // The event is passed both as the work to run and as its own callback.
            accessor.access(accessEvent, accessEvent);
        }
    }

    @Override
    public DataManager getDataManager() {
        return dataManager;
    }

    @Override
    @Analytics
    public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile) {
        // Shows a login-needed error with the profile's login, or null when no profile is given,
        // then logs LoginRequired_Error with empty params.
        ShowNotificationTask.showErrorNotification(this, getString(R.string.notification_error_title),
                getString(R.string.notification_error_need_login),
                profile != null ? profile.getLogin() : null, 0);
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // Logging is skipped when this context is a NullContextWrapper.
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("LoginRequired_Error", params);
        }
    }

    @Override
    @Analytics
    public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
        // Uses the folder's own account and id rather than accountName, then logs
        // FolderPassRequired_Error.
        ShowNotificationTask.showErrorNotification(this, getString(R.string.notification_error_title),
                getString(R.string.notification_error_need_open_folder),
                folder.getAccountName(), folder.getId());
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("FolderPassRequired_Error", params);
        }
    }

    @Override
    public void onPinAccessDenied(AccessCallBack callBack) {
        // Pin, permission and accessibility errors all name accountName, the account of the latest
        // intent; the permissions list is not shown.
        ShowNotificationTask.showErrorNotification(this, getString(R.string.notification_error_title),
                getString(R.string.pin_required), accountName, 0);
    }

    @Override
    public void onPermissionDenied(AccessCallBack callBack, List<Permission> permissions) {
        ShowNotificationTask.showErrorNotification(this, getString(R.string.notification_error_title),
                getString(R.string.permission_required), accountName, 0);
    }

    @Override
    public void onDataManagerNotReady(AccessCallBack callBack, DataManager manager) {
        // Data-manager and folder-resolution problems go to the processors registered in onCreate.
        dataManagerProcessor.onDataManagerNotReady(callBack, manager);
    }

    @Override
    public void onCannotResolveFolder(AccessCallBack callBack, long folderId) {
        // Only the folder id is passed on; the callback is not.
        folderProcessor.onCannotResolveFolder(folderId);
    }

    @Analytics
    public void deleteMails(String account, String... mails) {
        // Deletion is a move to folder 500002; Push_Action is logged after enqueue returns,
        // whether or not the event was accepted.
        enqueue(new MoveEvent(account, 500002L, mails));
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("Delete"));
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Push_Action", params);
        }
    }

    @Analytics
    public void markRead(String account, String... mails) {
        // Marking read clears the unread mark via UNREAD_UNSET.
        enqueue(new MarkEvent(account, MarkOperation.UNREAD_UNSET, mails));
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("MarkRead"));
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Push_Action", params);
        }
    }

    /**
     * Flagging and archiving log no analytics event, unlike the other actions.
     */
    public void flagMails(String account, String... mails) {
        enqueue(new MarkEvent(account, MarkOperation.FLAG_SET, mails));
    }

    @Analytics
    public void markSpam(String account, String... mails) {
        enqueue(new SpamEvent(account, mails));
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("MarkSpam"));
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Push_Action", params);
        }
    }

    public void archiveMails(String account, String... mails) {
        // Archiving is a move to folder 500009.
        enqueue(new MoveEvent(account, 500009L, mails));
    }

    @Analytics
    public void replyToMail(String account, String mailId, String replyText) {
        // Queues a ReplyEvent carrying the text, then logs Push_Action with Action=Reply.
        enqueue(new ReplyEvent(account, mailId, replyText));
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("Reply"));
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Push_Action", params);
        }
    }

    @Override
    public void onAccessibilityException(AccessCallBack callBack) {
        ShowNotificationTask.showErrorNotification(this, getString(R.string.notification_error_title),
                getString(R.string.accessibility_error), accountName, 0);
    }

    @Override
    public void onActivityNotResumed(AccessCallBack accessCallBack) {
        // Treated like an accessibility exception and shows the same notification.
        onAccessibilityException(accessCallBack);
    }

    @Override
    public void onDestroy() {
        // Set false before the watcher is detached, so no new event can be attached during
        // teardown.
        alive = false;
        watcher.detach();
        super.onDestroy();
    }

    /**
     * Host implementation that gives the processors this service as their Context.
     */
    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Base for the service's events: every access callback is forwarded to the attached service
     * and is ignored whenever getService returns null.
     */
    abstract static class ForwardingAccessEvent extends ServiceAccessEvent {

        private static final long serialVersionUID = 3207271937949135504L;

        @Override
        public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile) {
            if (getService() != null) {
                getService().onAuthAccessDenied(callBack, profile);
            }
        }

        @Override
        public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
            if (getService() != null) {
                getService().onFolderAccessDenied(callBack, folder);
            }
        }

        @Override
        public void onPinAccessDenied(AccessCallBack callBack) {
            if (getService() != null) {
                getService().onPinAccessDenied(callBack);
            }
        }

        @Override
        public void onPermissionDenied(AccessCallBack callBack, List<Permission> permissions) {
            if (getService() != null) {
                getService().onPermissionDenied(callBack, permissions);
            }
        }

        @Override
        public void onAccessibilityException(AccessCallBack callBack) {
            if (getService() != null) {
                getService().onAccessibilityException(callBack);
            }
        }

        @Override
        public void onCommandComplete(BaseCommand command) {
            if (getService() != null) {
                // Completion is reported as this event finishing, which may stop the service.
                getService().onEventFinished(this);
            }
        }

        @Override
        public void onDataManagerNotReady(AccessCallBack callBack, DataManager manager) {
            if (getService() != null) {
                getService().onDataManagerNotReady(callBack, manager);
            }
        }

        @Override
        public void onActivityNotResumed(AccessCallBack accessCallBack) {
            if (getService() != null) {
                // Goes straight to onAccessibilityException, matching the service's own
                // onActivityNotResumed.
                getService().onAccessibilityException(accessCallBack);
            }
        }

        @Override
        public void onCannotResolveFolder(AccessCallBack callBack, long folderId) {
            if (getService() != null) {
                getService().onCannotResolveFolder(callBack, folderId);
            }
        }
    }

    /**
     * Replies to one mail in the given account with the collected text through the data manager,
     * passing this event along as the final argument.
     */
    static class ReplyEvent extends ForwardingAccessEvent {

        private static final long serialVersionUID = -1973671174357659153L;
        private final String mAccount;
        private final String mMailId;
        private final String mReplyVoiceInput;

        ReplyEvent(String account, String mailId, String replyVoiceInput) {
            mAccount = account;
            mMailId = mailId;
            mReplyVoiceInput = replyVoiceInput;
        }

        @Override
        public void access(AccessCallBackHolder access) throws AccessibilityException {
            // getService is dereferenced without a null check, which holds because enqueue
            // attaches the event before access runs.
            getService().getDataManager().replyMailMessage(access, mAccount, mMailId, mReplyVoiceInput, this);
        }
    }

    /**
     * Marks the given mails as spam for the given account.
     */
    static class SpamEvent extends ForwardingAccessEvent {

        private static final long serialVersionUID = -6677868099468523929L;
        private final String[] mMails;
        private final String mAccount;

        SpamEvent(String account, String... mails) {
            mAccount = account;
            mMails = mails;
        }

        @Override
        public void access(AccessCallBackHolder access) throws AccessibilityException {
            // The edit uses a profile built from the intent's account, passes the current folder
            // id to withoutAccessCheck, and routes access errors to the holder and completion to
            // this event.
            getService().getDataManager().getMailManager().edit(mMails)
                    .withCustomProfile(new MailboxProfile(mAccount, null))
                    .withoutAccessCheck(getService().getDataManager().getCurrentFolderId())
                    .withAccessCallBack(access)
                    .withCompleteListener(this)
                    .spam();
        }
    }

    /**
     * Moves mails to the folder id given by the caller; deleteMails and archiveMails differ only
     * in that id.
     */
    static class MoveEvent extends ForwardingAccessEvent {

        private static final long serialVersionUID = -8883068541021731300L;

        private final String mAccount;
        private final long mFolder;
        private final String[] mMails;

        MoveEvent(String account, long folder, String... mails) {
            mAccount = account;
            mFolder = folder;
            mMails = mails;
        }

        @Override
        public void access(AccessCallBackHolder access) throws AccessibilityException {
            getService().getDataManager().getMailManager().edit(mMails)
                    .withCustomProfile(new MailboxProfile(mAccount, null))
                    .withCompleteListener(this)
                    .withAccessCallBack(access)
                    .withoutAccessCheck(getService().getDataManager().getCurrentFolderId())
                    .move(mFolder);
        }
    }

    /**
     * Applies one MarkOperation to the mails, such as UNREAD_UNSET for read or FLAG_SET for flag.
     */
    static class MarkEvent extends ForwardingAccessEvent {

        private static final long serialVersionUID = -4420548905855566467L;
        private final String mAccount;
        private final String[] mMails;
        private final MarkOperation mMethod;

        MarkEvent(String account, MarkOperation method, String... mails) {
            mAccount = account;
            mMails = mails;
            mMethod = method;
        }

        @Override
        public void access(AccessCallBackHolder access) throws AccessibilityException {
            getService().getDataManager().getMailManager().edit(mMails)
                    .withCustomProfile(new MailboxProfile(mAccount, null))
                    .withCompleteListener(this)
                    .withAccessCallBack(access)
                    .withoutAccessCheck(getService().getDataManager().getCurrentFolderId())
                    .mark(mMethod);
        }
    }
}
