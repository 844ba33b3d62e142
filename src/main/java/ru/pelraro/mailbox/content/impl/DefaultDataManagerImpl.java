/*
 * Acts as the central data access point for one or more mail accounts. Most public methods first
 * run an access checker (data manager ready, PIN, authorization, sometimes folder or storage
 * permission), then build server or database commands, often a ClassFilterCommandGroup that pairs
 * the change with a follow-up load command. They hand these to the inherited submitRequest,
 * wrapped in completion listeners that run the base authorized handling, forward to the caller's
 * listener and notify content URIs. Folder and thread lookups answer from cache at once and queue
 * a background load on a miss. Logout cleans per-profile state, marks the account as deleting,
 * switches account and clears the database asynchronously; initialization replays logout for any
 * account still marked.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import ru.pelraro.MailApplication;
import ru.pelraro.MailCommandFactory;
import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.fragments.mailbox.AddressBookFragment;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.settings.pin.AccountManagerPinStorage;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.AddFilterWithLimitCheck;
import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.cmd.AsyncCommand2;
import ru.pelraro.mailbox.cmd.AddAccountCmd;
import ru.pelraro.mailbox.cmd.AvatarCacheCleanCmd;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.ChangeAvatarTask;
import ru.pelraro.mailbox.cmd.ClassFilterCommandGroup;
import ru.pelraro.mailbox.cmd.CheckPinStatusCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.ContactsCheckCommand;
import ru.pelraro.mailbox.cmd.FilterExistingCommand;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.GetMailMessageCmd;
import ru.pelraro.mailbox.cmd.LoadFoldersAndFiltersCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.QueuedAsyncTaskCommand;
import ru.pelraro.mailbox.cmd.RefreshAttachLinksCommand;
import ru.pelraro.mailbox.cmd.RemoveFolderMailItems;
import ru.pelraro.mailbox.cmd.ReplyCommand;
import ru.pelraro.mailbox.cmd.SearchSuggestionsResult;
import ru.pelraro.mailbox.cmd.ServiceCodeCommand;
import ru.pelraro.mailbox.cmd.SetThreadsEnabledCmd;
import ru.pelraro.mailbox.cmd.server.ThreadsSettingsSaveServerCommand;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;
import ru.pelraro.mailbox.cmd.SyncFoldersCommand;
import ru.pelraro.mailbox.cmd.ThreadsSettingSyncCommand;
import ru.pelraro.mailbox.cmd.ClearCredentialsCommand;
import ru.pelraro.mailbox.cmd.UndoController;
import ru.pelraro.mailbox.cmd.UpdateFilterCmd;
import ru.pelraro.mailbox.cmd.database.BatchCommand;
import ru.pelraro.mailbox.cmd.database.ClearProfileDbCommand;
import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.cmd.database.LoadThread;
import ru.pelraro.mailbox.cmd.database.SelectConfigurationCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.database.UpdateConfigurationCommand;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.AttachLinkLoadCommand;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CancelSyncCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.ChangeNameCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneConfirmCommand;
import ru.pelraro.mailbox.cmd.server.CheckPhoneCommand;
import ru.pelraro.mailbox.cmd.server.CheckPhoneConfirmCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.CreateFolder;
import ru.pelraro.mailbox.cmd.server.DeleteAccountCommand;
import ru.pelraro.mailbox.cmd.server.DeleteAccountConfirmCommand;
import ru.pelraro.mailbox.cmd.server.DeleteFilter;
import ru.pelraro.mailbox.cmd.server.DeleteFolder;
import ru.pelraro.mailbox.cmd.server.FolderLoginCommand;
import ru.pelraro.mailbox.cmd.server.LoadAttachesCommand;
import ru.pelraro.mailbox.cmd.server.LogoutUpdateSessionCommand;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RefreshUserDataCommand;
import ru.pelraro.mailbox.cmd.server.RemoveTempFileCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SaveAttachmentsToCloudCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.cmd.server.SyncAccountCommand;
import ru.pelraro.mailbox.cmd.server.TerminateSessionsCommand;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.cmd.server.UpdateFolder;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.ConfigurationContent;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.OnAuthorizedCommandCompleted;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.ThreadManager;
import ru.pelraro.mailbox.content.cache.FiltersCache;
import ru.pelraro.mailbox.content.cache.FoldersCache;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ShowNotificationTask;

/**
 * A default implementation of data manager that takes care of one or several mail accounts.
 */
@LogConfig(logLevel = Level.D, logTag = "DefaultDataManagerImpl")
public class DefaultDataManagerImpl extends CommonDataManager  {
    /**
     * Virtual folders under ids -2, -3 and -4. The LinkedHashMap keeps insertion order, so
     * getAllFolders appends them as all unread, all flagged, then with attachments. getFolder
     * checks this map before the folder cache, so these ids never reach the cache and never
     * trigger a folder reload.
     */
    private Map<Long, MailBoxFolder> virtualFolders = new LinkedHashMap<>();
    /**
     * One controller per data manager instance, handed out unchanged by getUndoController.
     */
    private final UndoController mUndoController = new UndoController();
    /**
     * These three managers receive this instance while field initializers run, which is before the
     * constructor body. At that moment mAccountManagerPinStorage and mReloadFoldersStrategy are
     * still null, so the managers must not use them during their own construction.
     */
    private final ThreadManager mThreadManager = new ThreadManagerImpl(this);
    private final MailManager mMailManager = new MailManagerImpl(this);
    private final AdsManager mAdsManager = new AdsManagerImpl(this);

    /**
     * Assigned in the constructor and returned by getPinStorage; checkPin and savePin pass it to
     * their commands.
     */
    private final AccountManagerPinStorage mAccountManagerPinStorage;
    /**
     * Decides in getFoldersInternal whether the cached folder list is stale enough to queue a
     * SyncFoldersCommand.
     */
    private final ReloadFoldersStrategy mReloadFoldersStrategy;
    /**
     * Loaders for message lists, thread lists, messages of one thread and search results. Each is
     * exposed through its EntityManager getter and shares this data manager.
     */
    private MessagesLoader mMessagesLoader = new MessagesLoader(this);
    private ThreadsLoader mThreadsLoader = new ThreadsLoader(this);
    private ThreadMessagesLoader mThreadMessagesLoader = new ThreadMessagesLoader(this);
    private SearchLoader mSearchLoader = new SearchLoader(this);

    /**
     * The super constructor runs first, so getApplicationContext is available to
     * initVirtualFolders. The virtualFolders map already exists at that point because field
     * initializers run right after super returns.
     */
    public DefaultDataManagerImpl(Application app, String defaultAccount) {
        super(app, defaultAccount);
        initVirtualFolders();
        mAccountManagerPinStorage = new AccountManagerPinStorage(app);
        mReloadFoldersStrategy = new ReloadFoldersStrategy();
    }

    /**
     * Folder names come from string resources once, at construction. The MailBoxFolder objects
     * therefore keep the text of the locale active at that time for the life of this manager.
     */
    private void initVirtualFolders() {
        virtualFolders.put(-2L, new MailBoxFolder(getApplicationContext().getString(gmail.google.mail.app.R.string.mailbox_all_unread), -2L));
        virtualFolders.put(-3L, new MailBoxFolder(getApplicationContext().getString(gmail.google.mail.app.R.string.mailbox_all_flagged), -3L));
        virtualFolders.put(-4L, new MailBoxFolder(getApplicationContext().getString(gmail.google.mail.app.R.string.mailbox_all_with_attachments), -4L));
    }

    @Override
    public EntityManager<MailMessage, Long> getMessagesLoader() {
        return mMessagesLoader;
    }

    @Override
    public EntityManager<MailThreadRepresentation, Long> getThreadsLoader() {
        return mThreadsLoader;
    }

    @Override
    public EntityManager<MailMessage, String> getThreadMessagesLoader() {
        return mThreadMessagesLoader;
    }

    @Override
    public EntityManager<MailMessage, MailboxSearch> getSearchLoader() {
        return mSearchLoader;
    }

    /**
     * Checks access against the current folder id, because a bare key carries no folder. The login
     * of the current profile goes into the command parameters.
     */
    @Override
    public void getMailMessage(AccessCallBackHolder holder, String key, boolean auth, CommandCompleteListener2 listener,
                               RequestInitiator requestInitiator, SelectMailContent.ContentType... contentTypes) throws AccessibilityException {
        GetMailMessageCmd.GetMailMessageParams params = new GetMailMessageCmd.GetMailMessageParams(key, getMailboxContext().getProfile().getLogin(), auth, contentTypes);
        getMailMessageInternal(holder, getCurrentFolderId(), params, listener, requestInitiator);
    }

    /**
     * Unlike the key-based overload, the folder id comes from the header. The folder access check
     * then applies to the folder that actually holds the message.
     */
    @Override
    public void getMailMessage(AccessCallBackHolder holder, MailViewFragment.HeaderInfo headerInfo, boolean auth, CommandCompleteListener2 listener,
                               RequestInitiator requestInitiator, SelectMailContent.ContentType... contentTypes) throws AccessibilityException {
        GetMailMessageCmd.GetMailMessageParams params = new GetMailMessageCmd.GetMailMessageParams(headerInfo.getMailMessageId(),
                getMailboxContext().getProfile().getLogin(), auth, contentTypes);

        getMailMessageInternal(holder, headerInfo.getFolderId(), params, listener, requestInitiator);
    }

    /**
     * The checks run in order: data manager, PIN, authorization, folder. The first one that fails
     * throws AccessibilityException and nothing is submitted. The folder is resolved through
     * getFolder, which can queue a folder reload on a cache miss. The listener is reached only if
     * the command was not cancelled.
     */
    public void getMailMessageInternal(AccessCallBackHolder holder, long folderId, GetMailMessageCmd.GetMailMessageParams params,
                                       CommandCompleteListener2 listener,
                                       RequestInitiator requestInitiator) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess()
                .checkFolderAccess(getFolder(holder, folderId));

        MailboxContext mailboxContext = getMailboxContext();
        submitRequest(new GetMailMessageCmd(getApplicationContext(), getMailboxContext(), params, requestInitiator),
                new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, listener));
    }

    /**
     * Returns the command so the caller can cancel it. The unchecked wrapper forwards every
     * completion to the listener, cancelled ones included. The message URI of the given login is
     * notified only for commands that were not cancelled.
     */
    @Override
    public Cancelable replyMailMessage(AccessCallBackHolder holder, final String login, String sender, String body, CommandCompleteListener2 listener) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        final ReplyCommand command = new ReplyCommand(getApplicationContext(), mailboxContext, sender, body);
        submitRequest(command, new OnAuthCommandCompletedWithListenerUnchecked(holder, mailboxContext.getProfile(), this, listener) {
            @Override
            public void onCommandComplete(BaseCommand cmd) {
                super.onCommandComplete(cmd);
                if (!cmd.isCancelled()) {
                    notifyResourceChanged(MailMessage.getContentUri(login));
                }
            }
        });
        return command;
    }

    /**
     * Needs data manager, PIN and authorized access. The listener gets the result only when the
     * command was not cancelled.
     */
    @Override
    public void getSearchSuggestion(AccessCallBackHolder holder, CommandCompleteListener2 listener) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        MailboxContext mailboxContext = getMailboxContext();
        submitRequest(new SearchSuggestionsResult(getApplicationContext(), mailboxContext),
                new OnAuthCommandCompletedWithListener(holder,  mailboxContext.getProfile(), this, listener));
    }

    /**
     * Returns the folders of the current mailbox followed by the virtual folders.
     * The folder of mails with attachments is only included when attachment search is supported.
     *
     * @param holder Consumer's holder
     */
    @Override
    public List<MailBoxFolder> getAllFolders(AccessCallBackHolder holder) throws AccessibilityException {
        // Copies the cached list so that appending the virtual folders does not change the list
        // held by the folder cache. Example: with attachment search unsupported and cached folders
        // [inbox, sent], the result is [inbox, sent, all unread, all flagged].
        List<MailBoxFolder> result = new ArrayList<MailBoxFolder>(getFoldersInternal(holder));
        boolean showAttachesFolder = getMailboxContext().isFeatureSupported(MailFeature.ATTACHMENTS_SEARCH);
        if (showAttachesFolder) {
            result.addAll(virtualFolders.values());
        } else {
            for (Long id : virtualFolders.keySet()) {
                // The Long key is unboxed for the comparison with the long literal, so this
                // compares values, not references.
                if (id != -4L) {
                    result.add(virtualFolders.get(id));
                }
            }
        }
        return result;
    }

    @Override
    public List<MailBoxFolder> getRealFolders(AccessCallBackHolder holder) throws AccessibilityException {
        return getFoldersInternal(holder);
    }

    /**
     * Returns whatever the cache holds right now, possibly empty or stale. A reload triggered here
     * only fills the cache later; it does not change the returned list. This path checks data
     * manager and authorization but not the PIN, unlike message access.
     */
    private List<MailBoxFolder> getFoldersInternal(AccessCallBackHolder holder) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkAuthorizedAccess();
        List<MailBoxFolder> result = getCache().getFoldersCache().getAll();
        if (mReloadFoldersStrategy.needReloadFolders(result)) {
            MailboxContext context = getMailboxContext();
            submitLoadFoldersRequest(holder, context, context.getProfile());
        }
        return result;
    }

    /**
     * FoldersRequestCompleted runs the base authorized handling and then
     * ensureExistingFolderSelected. The current folder is re-validated against the freshly synced
     * folders.
     */
    protected void submitLoadFoldersRequest(AccessCallBackHolder holder, MailboxContext context, MailboxProfile profile) {
        submitRequest(new SyncFoldersCommand(getApplicationContext(), context),
                new FoldersRequestCompleted(holder, profile, this));
    }

    /**
     * After the base notification, folders of the changed profile are synced. The holder has null
     * members because no consumer is waiting for this reload.
     */
    @Override
    protected void notifyProfileChanged(MailboxProfile profile) {
        super.notifyProfileChanged(profile);
        submitLoadFoldersRequest(new AccessCallBackHolder(null, null),getMailboxContext(), profile);
    }

    /**
     * Returns a folder with the given id.
     *
     * @param holder Consumer holder
     * @param id A desired folder id
     * @return A {@link MailBoxFolder } instance or <b>null</b> if such folder is not cached. <b>Does not always
     * return up-to-date folder</b>
     */
    @Override
    public MailBoxFolder getFolder(AccessCallBackHolder holder, long id) {
        return getFolder(holder, id, getMailboxContext().getProfile());
    }

    /**
     * Virtual ids come straight from the map. With a null profile the cache is read without a
     * login and nothing is reloaded. With a profile, a miss returns null and queues a folder sync,
     * so a later call may find the folder.
     */
    @Override
    public MailBoxFolder getFolder(AccessCallBackHolder holder, long id, MailboxProfile profile) {
        if (virtualFolders.containsKey(id)) {
            return virtualFolders.get(id);
        } else {
            FoldersCache cache = getCache().getFoldersCache();
            if (profile == null) {
                return cache.get(id);
            } else {
                MailBoxFolder folder = cache.get(id, profile.getLogin());
                if (folder == null) {
                    submitLoadFoldersRequest(holder, getMailboxContext(), profile);
                }
                return folder;
            }
        }
    }

    /**
     * The filters cache is shared, and setAccountName changes which account it serves. After this
     * call it stays pointed at this login for any other reader until set again.
     */
    @Override
    public List<Filter> getFilters(String login) {
        FiltersCache filtersCache = getCache().getFiltersCache();
        filtersCache.setAccountName(login);
        return filtersCache.getAll();
    }

    /**
     * Reloads folders and filters for the named account. After a completion that was not
     * cancelled, it notifies the filter URI of that login. The listener is also skipped on
     * cancellation.
     */
    @Override
    public void refreshFilters(AccessCallBackHolder holder, final String account, CommandCompleteListener2 listener) throws AccessibilityException {
        final MailboxContext context = getMailboxContextAndCheckAccess(account);
        submitRequest(new LoadFoldersAndFiltersCommand(getApplicationContext(), context), new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, listener) {
            @Override
            public void onCommandComplete(BaseCommand cmd) {
                super.onCommandComplete(cmd);
                if (!cmd.isCancelled()) {
                    notifyResourceChanged(Filter.getContentUri(context.getProfile().getLogin()));
                }
            }
        });
    }

    /**
     * Deletes the given filter ids and then reloads folders and filters in the same group. The
     * group is given DeleteFilter.class, the type of its first command. Access is checked for the
     * named account, not the current one.
     */
    @Override
    public void deleteFilter(AccessCallBackHolder holder, CommandCompleteListener2 listener, String account, String... ids) throws AccessibilityException {
        MailboxContext context = getMailboxContextAndCheckAccess(account);
        ClassFilterCommandGroup commandGroup = new ClassFilterCommandGroup(getApplicationContext(), context, DeleteFilter.class);
        commandGroup.addCommand(new DeleteFilter(getApplicationContext(), new DeleteFilter.Params(context, ids)));
        commandGroup.addCommand(new LoadFoldersAndFiltersCommand(getApplicationContext(), context));
        submitRequest(commandGroup, new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, listener));
    }

    @Override
    public void cleanFolder(AccessCallBackHolder holder, long folderId, CommandCompleteListener2 listener) throws AccessibilityException {
        // No PIN check here, unlike updateFolder. Folder access is checked against the cached
        // folder, which is null if the id is not cached.
        getAccessChecker()
                .checkDataManagerAccess()
                .checkAuthorizedAccess()
                .checkFolderAccess(getFolder(holder, folderId));

        // The current context is cast to BaseMailboxContext, so any other implementation would
        // throw ClassCastException. setFolder changes the shared current context, not a copy,
        // before the removal command is built.
        BaseMailboxContext mailboxContext = (BaseMailboxContext) getMailboxContext();
        mailboxContext.setFolder(folderId);
        submitRequest(new RemoveFolderMailItems(getApplicationContext(), mailboxContext, folderId),
                new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this,listener));
    }

    @Override
    public void updateFolder(AccessCallBackHolder holder, MailBoxFolder folder, CommandCompleteListener2 listener) throws AccessibilityException {
        // Builds a separate context for the folder's own account. The rename therefore applies to
        // that account even when it is not the current one.
        MailboxProfile profile = getAccount(folder.getAccountName());
        BaseMailboxContext mailboxContext = new BaseMailboxContext(profile);
        new MailboxAccessChecker(getApplicationContext(), mailboxContext,this)
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess()
                .checkFolderAccess(folder);

        // The UpdateFolder command runs first, then a load command from MailCommandFactory, inside
        // one group given UpdateFolder.class.
        ClassFilterCommandGroup commandGroup = new ClassFilterCommandGroup(getApplicationContext(), mailboxContext, UpdateFolder.class);
        commandGroup.addCommand(new UpdateFolder(getApplicationContext(), new UpdateFolder.Params(mailboxContext, folder.getId(), folder.getName())));
        LoadMailsParams<Long> loadMailsParams = new LoadMailsParams<>(mailboxContext, 0L, 0, 0);
        commandGroup.addCommand(MailCommandFactory.create(getApplicationContext()).createLongLoadCommand(loadMailsParams));
        submitRequest(commandGroup, new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, listener));
    }

    @Override
    public void deleteFolder(AccessCallBackHolder holder, MailBoxFolder folder, CommandCompleteListener2 listener) throws AccessibilityException {
        // Mirrors updateFolder, but selects the folder on the new context before the checks, and
        // skips the PIN check.
        MailboxProfile profile = getAccount(folder.getAccountName());
        BaseMailboxContext mailboxContext = new BaseMailboxContext(profile);
        mailboxContext.setFolder(folder.getId());
        new MailboxAccessChecker(getApplicationContext(), mailboxContext, this)
                .checkDataManagerAccess()
                .checkAuthorizedAccess()
                .checkFolderAccess(folder);

        ClassFilterCommandGroup commandGroup = new ClassFilterCommandGroup(getApplicationContext(), mailboxContext, DeleteFolder.class);
        commandGroup.addCommand(new DeleteFolder(getApplicationContext(), new DeleteFolder.Params(mailboxContext, folder.getId())));
        LoadMailsParams<Long> loadMailsParams = new LoadMailsParams<>(mailboxContext, 0L, 0, 0);
        commandGroup.addCommand(MailCommandFactory.create(getApplicationContext()).createLongLoadCommand(loadMailsParams));
        submitRequest(commandGroup, new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, listener));
    }

    @Override
    public MailThread getThread(AccessCallBackHolder holder, String id) {
        // A cached thread is returned at once. On a miss this returns null and queues a LoadThread
        // for the current profile. Callers must expect null and rely on onThreadLoaded being
        // triggered later.
        MailThread mailThread = getCache().getMailThreadsCache().get(id);
        if (mailThread == null) {
            MailboxProfile profile = getMailboxContext().getProfile();
            String login = profile.getLogin();
            submitRequest(new LoadThread(getApplicationContext(), new AccountIdParams<>(id, login)), new OnAuthorizedCommandCompleted(holder, profile, this) {
                @Override
                public void onCommandComplete(BaseCommand command) {
                    super.onCommandComplete(command);
                    if (!command.isCancelled()) {
                        // The raw cast assumes LoadThread produces a CommonResponse holding a
                        // MailThread. A null response or null item is ignored without calling
                        // onThreadLoaded.
                        AsyncDbHandler.CommonResponse<MailThread, Integer> result = (AsyncDbHandler.CommonResponse) ((LoadThread) command).getResult();
                        if (result != null && result.getItem() != null) {
                            MailThread thread = result.getItem();
                            onThreadLoaded(thread.getId());
                        }
                    }
                }
            });
        }
        return mailThread;
    }

    @Override
    public void checkThreadsSenderInAddressbook(AccessCallBackHolder holder, CommandCompleteListener2 listener, ProgressObserver<GetEmailsInAddressbookCmd.ProgressData> progressObserver, String... contactIds) throws AccessibilityException {
        // No access check and no auth wrapper: the caller's listener receives the command result
        // directly, cancelled or not.
        MailboxContext mailboxContext = getMailboxContext();
        submitRequest(GetEmailsInAddressbookCmd.createForThreads(getApplicationContext(), mailboxContext, progressObserver, contactIds), listener);
    }

    @Override
    public void checkMailsSenderInAddressbook(AccessCallBackHolder holder, CommandCompleteListener2 listener, ProgressObserver<GetEmailsInAddressbookCmd.ProgressData> progressObserver, String... contactIds) throws AccessibilityException {
        // Same as the thread variant but built with createForMails. The contact ids are treated as
        // mail senders.
        MailboxContext mailboxContext = getMailboxContext();
        submitRequest(GetEmailsInAddressbookCmd.createForMails(getApplicationContext(), mailboxContext, progressObserver, contactIds), listener);
    }

    @Override
    public void refreshUserDataWithoutAuth() {
        // Fire and forget: there is no access check and no listener. The refresh command is
        // wrapped by AvatarChangeResult.createRequest for the current context.
        final MailboxContext mailboxContext = getMailboxContext();
        RefreshUserDataCommand refreshUserDataCommand = new RefreshUserDataCommand(getApplicationContext(), new ServerCommandEmailParams(mailboxContext));
        AvatarChangeResult avatarChangeResult = AvatarChangeResult.createRequest(getApplicationContext(), mailboxContext, refreshUserDataCommand);
        submitRequest(avatarChangeResult);
    }

    @Override
    public void refreshUserData(final MailboxContext mailboxContext, final CommandCompleteListener2 completeListener) {
        // The caller supplies the context, so this works for any account. The refresh command is
        // added to the AvatarChangeResult request instead of being passed to createRequest.
        AvatarChangeResult avatarChangeResult = AvatarChangeResult.createRequest(getApplicationContext(), mailboxContext);
        avatarChangeResult.addCommand(new RefreshUserDataCommand(getApplicationContext(), new ServerCommandEmailParams(mailboxContext)));
        submitRequest(avatarChangeResult, new CommandCompleteListener2() {
            @Override
            public void onCommandComplete(BaseCommand cmd) {
                // A NO_AUTH or BAD_SESSION result marks the account as unauthorized in the account
                // manager before the caller is told. completeListener is called on every
                // completion and must not be null.
                if (cmd.getResult() instanceof CommandStatus.NO_AUTH || cmd.getResult() instanceof CommandStatus.BAD_SESSION) {
                    setUnauthorizedData(new Account(mailboxContext.getProfile().getLogin(), "gmail.google.mail.app"), getApplicationContext());
                }
                completeListener.onCommandComplete(cmd);
            }

            // Drops the cached auth token and stores a placeholder token under "key_unauthorized".
            // Other parts of the app can then see the account needs to sign in again.
            private void setUnauthorizedData(Account account, Context context) {
                AccountManagerFacade manager = Authenticator.getFacade(context.getApplicationContext());
                manager.invalidateAuthToken2(account, null);
                manager.setAuthTokenForAccount(account, "key_unauthorized", "value_unauthorized");
            }
        });
    }

    @Override
    public void changeName(final String account, AccessCallBackHolder holder, String firstName, String lastName,
                           CommandCompleteListener2 finishListener) throws AccessibilityException {
        // Renames the account and then clears its avatar cache, both in one group given
        // ChangeNameCommand.class.
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
        ClassFilterCommandGroup commands = new ClassFilterCommandGroup(getApplicationContext(), mailboxContext, ChangeNameCommand.class);
        commands.addCommand(new ChangeNameCommand(getApplicationContext(), new ChangeNameCommand.Params(mailboxContext, firstName, lastName)));
        commands.addCommand(new AvatarCacheCleanCmd(getApplicationContext(), new AvatarCacheCleanCmd.AvatarParams(mailboxContext.getProfile().getLogin())));
        submitRequest(commands, new OnAuthCommandCompletedWithListenerUnchecked(holder, mailboxContext.getProfile(), this, finishListener) {
            @Override
            public void onCommandComplete(BaseCommand cmd) {
                super.onCommandComplete(cmd);
                // The profile URI is notified on every completion, cancelled or not, because this
                // override has no isCancelled check.
                notifyResourceChanged(MailboxProfile.getContentUri(account));
            }
        });
    }

    @Override
    public void checkPin(PinCode pinCode, CommandCompleteListener2 listener) {
        // PIN commands skip the access checker, since PIN state is what the checker itself depends
        // on.
        submitRequest(new CheckPinStatusCommand(getPinStorage(), pinCode), listener);
    }

    @Override
    public void savePin(PinCode pinCode, CommandCompleteListener2 completeListener) {
        // The application context is cast to MailApplication, so this only works when the app uses
        // that Application subclass.
        ClearCredentialsCommand clearCredentialsCommand = new ClearCredentialsCommand((MailApplication) getApplicationContext(), getPinStorage(), pinCode);
        submitRequest(clearCredentialsCommand, completeListener);
    }

    @Override
    public Cancelable startSendingAvatarImage(final String accountName, AccessCallBackHolder holder,
                                              String fileUri, ProgressObserver<ChangeAvatarCommand.UploadProgress> progressObserver,
                                              CommandCompleteListener2 completeListener) throws AccessibilityException {
        // Access is checked for the named account. The returned task lets the caller cancel the
        // upload, and progress goes to progressObserver.
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        final ChangeAvatarTask task = new ChangeAvatarTask(getApplicationContext(), mailboxContext, fileUri, progressObserver);
        submitRequest(task, new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, completeListener));
        return task;
    }

    @Override
    public Cancelable addAvatar(MailboxContext mailboxContext, String uri,
                                ProgressObserver<ChangeAvatarCommand.UploadProgress> progressObserver,
                                CommandCompleteListener2 completeListener) {
        // No access check: the caller's context is used as given. RemoveTempFileCommand runs after
        // the upload in the same group, so the temporary file at uri is deleted after the upload.
        // The group is returned as the Cancelable.
        ClassFilterCommandGroup commands = new ClassFilterCommandGroup(getApplicationContext(), mailboxContext, ChangeAvatarCommand.class);
        commands.addCommand(new ChangeAvatarCommand(getApplicationContext(), new ChangeAvatarCommand.Params(mailboxContext, uri), progressObserver));
        commands.addCommand(new RemoveTempFileCommand(uri));
        submitRequest(commands, completeListener);
        return commands;
    }

    @Override
    public void deleteProfile(MailboxProfile accountToDelete, DataManager.LogoutLastAccountListener logoutListener) {
        // Passes a null logout command, so only local data is cleared and no server session update
        // is sent for the profile.
        BaseMailboxContext mailboxContext = new BaseMailboxContext(accountToDelete);
        logout(mailboxContext, null, logoutListener);
    }

    @Override
    public void requestLogout(DataManager.LogoutLastAccountListener logoutListener) {
        // The session update is built for the origin profile, while the cleanup uses
        // getMailboxContext. These are two separate context sources.
        logout(getMailboxContext(), new LogoutUpdateSessionCommand(getApplicationContext(), getMailboxContextOrigin().getProfile()), logoutListener);
    }

    @Override
    protected BaseCommand<?, ?> createInitializationCommand() {
        // Wraps the base initialization so that accounts still marked as deleting get their logout
        // replayed after normal initialization.
        return new LogoutRetryCommandGroup(super.createInitializationCommand());
    }

    @Override
    public void requestLogoutAll() {
        // Pending requests are cancelled first. Each profile's local state is then cleared
        // synchronously, while its database clearing and session logout are only queued in cmd.
        cancelRequests();
        CompositeCommand cmd = new CompositeCommand() {};
        for (MailboxProfile profile : getAccounts()) {
            cleanProfile(profile);
            cmd.addCommand(new ClearProfileDbCommand(getApplicationContext(), profile));
            cmd.addCommand(new LogoutUpdateSessionCommand(getApplicationContext(), profile));
        }
        // With every profile removed, app-wide state is cleared and no account is selected before
        // the queued commands start.
        cleanCommonData();
        setAccount(null);
        new AsyncCommand2(cmd) {
            @Override
            protected void onAsyncCommandCompleted() {
                // Once all queued logouts finish, the request arbiter is suspended so no further
                // server requests go out.
                RequestArbitor.from(getApplicationContext()).setSuspended(true);
            }
        }.execute();
    }

    /**
     * Removal is asynchronous with no callback, so the account can still be listed briefly after
     * this returns.
     */
    private void removeFromAccountManager(final MailboxProfile profile) {
        Account account = new Account(profile.getLogin(), "gmail.google.mail.app");
        AccountManagerFacade accountManagerFacade = Authenticator.getFacade(getApplicationContext());
        accountManagerFacade.removeAccountAsync(account, null, null);
    }

    @SuppressWarnings("unchecked")
    private void logout(MailboxContext mailboxContext, BaseCommand logoutCommand, DataManager.LogoutLastAccountListener logoutListener) {
        // Order matters. Stored credentials and auto sign-in are handled first, pending requests
        // are cancelled before profile data disappears, and cleanProfile marks the account as
        // deleting before removing it. If the process stops before the async database cleanup
        // below finishes, LogoutRetryCommandGroup finds the mark on the next start and repeats the
        // logout.
        logoutFromSmartLock(mailboxContext);
        cancelRequests();
        onLogout();
        final MailboxProfile currentProfile = mailboxContext.getProfile();
        cleanProfile(currentProfile);
        // cleanProfile has already removed the profile from the caches, so the next profile is
        // chosen among the remaining accounts. Shared data is cleared only when none remain.
        MailboxProfile profileToSwitch = switchToNextAccount(currentProfile);
        if (profileToSwitch == null) {
            cleanCommonData();
        }
        new AsyncCommand2(new CompositeCommand() {
            {
                addCommand(new ClearProfileDbCommand(getApplicationContext(), currentProfile));
                if (logoutCommand != null) {
                    addCommand(logoutCommand);
                }
            }
        }) {
            @Override
            protected void onAsyncCommandCompleted() {
                // Checked after the async cleanup, so the arbiter is suspended only when no
                // account was left at that point.
                if (getAccounts().size() == 0) {
                    RequestArbitor.from(getApplicationContext()).setSuspended(true);
                }
            }
        }.execute();

        // Called synchronously, possibly before the database cleanup finishes. It fires only when
        // this was the last account.
        if (profileToSwitch == null && logoutListener != null) {
            logoutListener.onLogout(currentProfile);
        }
    }

    private void cleanProfile(MailboxProfile currentProfile) {
        // The account is marked as deleting before it is removed from the caches and the account
        // manager. The marker therefore lives on the account-manager entry until
        // removeAccountAsync completes.
        ShowNotificationTask.clearActionErrorNotification(getApplicationContext(), currentProfile.getLogin());
        ShowNotificationTask.clearNotification(new ShowNotificationTask.ClearNotificationConfig.Builder(getApplicationContext(), currentProfile.getLogin()).build());
        AddressBookFragment.removeContactsByAccount(currentProfile.getLogin());
        markProfileAsDeleting(currentProfile);
        removeAccountFromCache(currentProfile);
        BaseSettingsActivity.clearSettingsForLogin(getApplicationContext(), currentProfile.getLogin());
        removeFromAccountManager(currentProfile);
    }

    /**
     * App-wide cleanup used only when no account remains: widget counter, push registration,
     * registered listeners, saved current login and the banners flag.
     */
    private void cleanCommonData() {
        AppWidgetHelper.hideCounter(getApplicationContext());
        ((MailApplication) getApplicationContext()).getPushTransport().unregister();
        unregisterAll();
        deleteSavedProfile();
        clearFirstLaunchBannersDownloadFlag();
    }

    private void markProfileAsDeleting(MailboxProfile accountToDelete) {
        Account account = new Account(accountToDelete.getLogin(), "gmail.google.mail.app");
        AccountManagerFacade accountManagerFacade = Authenticator.getFacade(getApplicationContext());
        // This token pair is what collectLogoutRetryCommands looks for when deciding which
        // accounts need their logout repeated.
        accountManagerFacade.setAuthTokenForAccount(account, "account_key_deleted", "account_value_deleted");
    }

    private MailboxProfile switchToNextAccount(MailboxProfile oldProfile) {
        // Changes the current account only when the next profile differs from the current origin
        // profile. Example: with accounts A and B and A current, logging out A switches to B.
        // Logging out B while A is current leaves A selected. With no other account the next
        // profile is null and the account is set to null.
        MailboxProfile profileToSwitch = getNextMailboxProfile(oldProfile);
        if (!getMailboxContextOrigin().getProfile().equals(profileToSwitch)) {
            setAccount(profileToSwitch);
        }
        return profileToSwitch;
    }

    @Override
    public void terminateSession(final String login, final CommandCompleteListener2 listener) {
        // Every queued request is cancelled before the terminate command is built. Stale requests
        // cannot run between session termination and the token wipe.
        RequestArbitor.from(getApplicationContext()).cancelAll();
        MailboxProfile profile = getAccount(login);
        BaseMailboxContext context = new BaseMailboxContext(profile);
        Context appContext = getApplicationContext();
        ClassFilterCommandGroup command = new ClassFilterCommandGroup(appContext, context, TerminateSessionsCommand.class);
        command.addCommand(new TerminateSessionsCommand(appContext, new TerminateSessionsCommand.Params(context)));
        // The password is cleared on the profile before submitting, whatever the server result.
        context.getProfile().clearPassword();
        submitRequest(command, new CommandCompleteListener2() {
            @Override
            public void onCommandComplete(BaseCommand cmd) {
                // Stored tokens are cleared only when the group's result is OK. The listener is
                // called on every completion and must not be null.
                if (CommandStatusHelper.statusOK(command.getResult())) {
                    clearSessionInAccountManager();
                }
                listener.onCommandComplete(cmd);
            }

            private void clearSessionInAccountManager() {
                AccountManagerFacade facade = Authenticator.getFacade(appContext.getApplicationContext());
                Account account = new Account(login, "gmail.google.mail.app");
                // Each key is set to null in the account's user data. The auth token is then
                // invalidated and replaced with the unauthorized placeholder, as in
                // refreshUserData.
                String[] keysToClear = new String[]{ "ru.pelraro", "security_tokens_extra", "ru.pelraro.mpop.token", "ru.pelraro.oauth2.access", "ru.pelraro.oauth2.refresh"};
                for (String key : keysToClear) {
                    facade.setUserData2(account, key, null);
                }
                facade.invalidateAuthToken2(account, null);
                facade.setAuthTokenForAccount(account, "key_unauthorized", "value_unauthorized");
            }
        });
    }

    @Override
    public void requestSync(final Account account, final String authority, final Bundle extras) {
        // Runs the sync command through the queued executor, not submitRequest, so it bypasses the
        // auth completion handling.
        new QueuedAsyncTaskCommand(new CompositeCommand() {
            {
                SyncAccountCommand.SyncAccountParams params = new SyncAccountCommand.SyncAccountParams(account, authority, extras);
                addCommand(new SyncAccountCommand(getApplicationContext(), params));
            }
        }).execute();
    }

    @Override
    public void requestUrgentSync(String authority) {
        // Nothing happens when there is no current profile. Otherwise a manual, expedited sync is
        // requested for its account.
        MailboxProfile profile = getMailboxContext().getProfile();
        if (profile != null) {
            Account account = new Account(profile.getLogin(), "gmail.google.mail.app");
            Bundle bundle = new Bundle();
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            requestSync(account, authority, bundle);
        }
    }

    private void deleteSavedProfile() {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // Removes the saved login of the current account, so no account is restored from
        // preferences.
        prefs.remove("cur_account_login");
        prefs.apply();
    }

    private void clearFirstLaunchBannersDownloadFlag() {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // Sets the flag to true, not false.
        prefs.putBoolean("banners_download", true);
        prefs.apply();
    }

    private void removeAccountFromCache(MailboxProfile accountToDelete) {
        // Both the original cache and the accounts cache are cleared, so neither can return the
        // profile again.
        getOriginalCache().remove(MailboxProfile.class, accountToDelete.getLogin());
        getCache().getAccountsCache().remove(accountToDelete.getLogin());
    }

    public MailboxProfile getNextMailboxProfile() {
        // Uses the origin profile as the one to skip, not the context from getMailboxContext.
        return getNextMailboxProfile(getMailboxContextOrigin().getProfile());
    }

    public MailboxProfile getNextMailboxProfile(MailboxProfile profile) {
        // Returns the first account in getAccounts order that is not equal to the given profile,
        // or null if there is none. Example: accounts [A, B, C] with profile A gives B; accounts
        // [A] with profile A gives null.
        Collection<MailboxProfile> allProfiles = getAccounts();
        for (MailboxProfile mailboxProfile : allProfiles) {
            if (!mailboxProfile.equals(profile)) {
                return mailboxProfile;
            }
        }
        return null;
    }

    @Override
    public Cancelable startSendingMailMessage(String account, AccessCallBackHolder holder, SendMailParameters.Builder builder, CommandCompleteListener2 completeListener) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
        return startSendMessage(holder, mailboxContext, builder, completeListener);
    }

    private Cancelable startSendMessage(AccessCallBackHolder holder, final MailboxContext mailboxContext, SendMailParameters.Builder builder, CommandCompleteListener2 completeListener) throws AccessibilityException {
        // The builder creates the parameters for this context, and those create the composite send
        // command. The composite is returned so the caller can cancel the send.
        CompositeCommand sendCommand = builder.build(getApplicationContext(), mailboxContext)
                .createCommand(getApplicationContext(), mailboxContext);
        submitRequest(sendCommand, new OnAuthCommandCompletedWithListenerUnchecked(holder, mailboxContext.getProfile(), this, completeListener) {
            @Override
            public void onCommandComplete(BaseCommand cmd) {
                super.onCommandComplete(cmd);
                if (!cmd.isCancelled()) {
                    // Only after a completion that was not cancelled does the message list of the
                    // sending account get a change notification.
                    notifyResourceChanged(MailMessage.getContentUri(mailboxContext.getProfile().getLogin()));
                }
            }
        });
        return sendCommand;
    }

    @Override
    public Cancelable loadAttaches(AccessCallBackHolder holder, Collection<AttachInformation> collection,
                                   String folder, String mailId, String threadId,
                                   ProgressObserver<LoadAttachesCommand.AttachProgress> progressObserver,
                                   CommandCompleteListener2 completeListener)
            throws AccessibilityException {
        // Besides the usual checks, WRITE_EXTERNAL_STORAGE must be granted, because attachments
        // are saved to storage.
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess()
                .checkPermissions(Permission.WRITE_EXTERNAL_STORAGE);
        LoadAttachesCommand loadAttachesCommand = new LoadAttachesCommand(getApplicationContext(), getMailboxContext(),
                collection, folder, mailId, threadId, progressObserver);
        // The listener is passed directly, without the auth wrapper. It also sees cancelled
        // results.
        submitRequest(loadAttachesCommand, completeListener);
        return loadAttachesCommand;
    }

    @Override
    public void refreshAttachLinks(AccessCallBackHolder holder, MailMessageContent messageContent, CommandCompleteListener2 commandCompleteListener) throws AccessibilityException {
        // No PIN check. The link load command is created separately and passed into
        // RefreshAttachLinksCommand, which uses it for the link group of the message content.
        getAccessChecker().checkDataManagerAccess().checkAuthorizedAccess();
        AttachLinkLoadCommand.Params params = new AttachLinkLoadCommand.Params(getMailboxContext(), messageContent.getAttachLinkGroupId());
        AttachLinkLoadCommand loadCommand = new AttachLinkLoadCommand(getApplicationContext(), params);
        RefreshAttachLinksCommand command = new RefreshAttachLinksCommand(getApplicationContext(), getMailboxContext(), messageContent, loadCommand);
        submitRequest(command, commandCompleteListener);
    }

    @Override
    public void saveAttachmentToCloud(AccessCallBackHolder holder, CommandCompleteListener2 completeListener, Collection<Attach> attaches) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().checkPinAccess().checkAuthorizedAccess();
        final MailboxContext mailboxContext = getMailboxContext();
        ClassFilterCommandGroup commandGroup = new ClassFilterCommandGroup(getApplicationContext(), mailboxContext, SaveAttachmentsToCloudCommand.class);
        // The target cloud folder name comes from a string resource, so it follows the app's
        // locale.
        String folder = getApplicationContext().getString(gmail.google.mail.app.R.string.cloud_folder_to_save);
        SaveAttachmentsToCloudCommand.Params params = new SaveAttachmentsToCloudCommand.Params(mailboxContext, attaches, folder);
        commandGroup.addCommand(new SaveAttachmentsToCloudCommand(getApplicationContext(), params));
        submitRequest(commandGroup, completeListener);
    }

    @Override
    public void createFolder(AccessCallBackHolder holder, MailBoxFolder folder, CommandCompleteListener2 listener) throws AccessibilityException {
        // Access is checked for the folder's account, and the folder is created there even if that
        // account is not current.
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(folder.getAccountName());

        ClassFilterCommandGroup commandGroup = new ClassFilterCommandGroup(getApplicationContext(), mailboxContext, CreateFolder.class);
        // Creation and a load command run in one group given CreateFolder.class, as in
        // updateFolder and deleteFolder.
        commandGroup.addCommand(new CreateFolder(getApplicationContext(), new CreateFolder.Params(mailboxContext, folder.getName())));
        LoadMailsParams<Long> loadMailsParams = new LoadMailsParams<>(mailboxContext, 0L, 0, 0);
        commandGroup.addCommand(MailCommandFactory.create(getApplicationContext()).createLongLoadCommand(loadMailsParams));
        submitRequest(commandGroup, new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, listener));
    }

    @Override
    public BaseCommand shareApp(AccessCallBackHolder holder, BaseCommand cmd, CommandCompleteListener2 listener) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        // The caller's command is wrapped. The returned wrapper, not cmd itself, is the one to
        // cancel.
        AvatarChangeResult avatarChangeResult = AvatarChangeResult.createRequest(getApplicationContext(), getMailboxContext(), cmd);
        submitRequest(avatarChangeResult, new OnAuthCommandCompletedWithListenerUnchecked(holder, getMailboxContext().getProfile(), this, listener));
        return avatarChangeResult;
    }

    @Override
    public void loginInFolder(AccessCallBackHolder holder, MailboxContext mailboxContext, FolderLogin folderLogin, CommandCompleteListener2 completeListener) throws AccessibilityException {
        // The checker covers the current context, while the commands run with the context passed
        // in, which may belong to another account.
        getAccessChecker().checkDataManagerAccess().checkPinAccess().checkAuthorizedAccess();
        ClassFilterCommandGroup commandGroup = new ClassFilterCommandGroup(getApplicationContext(), mailboxContext, FolderLoginCommand.class);
        commandGroup.addCommand(new FolderLoginCommand(getApplicationContext(), new FolderLoginCommand.Params(mailboxContext, folderLogin)));
        submitRequest(commandGroup, completeListener);
    }

    @Override
    public void createFilter(String account, AccessCallBackHolder holder, FilterParameters params, CommandCompleteListener2 completeListener) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
        // AddFilterWithLimitCheck receives the filter parameters and the named account's context.
        // The listener gets its result only when it was not cancelled.
        submitRequest(new AddFilterWithLimitCheck(getApplicationContext(), mailboxContext, params), new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, completeListener));
    }

    @Override
    public void updateFilter(String account, AccessCallBackHolder holder, FilterParameters params, String folderId, CommandCompleteListener2 completeListener) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
        submitRequest(new UpdateFilterCmd(getApplicationContext(), mailboxContext, params, folderId), new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, completeListener));
    }

    @Override
    public void checkFilterExisting(FilterParameters params, CommandCompleteListener2 completeListener) {
        MailboxContext mailboxContext = getMailboxContext();
        // No access check. It runs against the current context and the listener is called
        // directly.
        submitRequest(new FilterExistingCommand(getApplicationContext(), mailboxContext, params), completeListener);
    }

    @Override
    public void deleteAccount(AccessCallBackHolder holder, String account, CommandCompleteListener2 completeListener) throws AccessibilityException {
        // The account deletion request goes through AvatarChangeResult.createRequest, like the
        // phone flows below. Each notifies its listener only when the command was not cancelled.
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
        DeleteAccountCommand command = new DeleteAccountCommand(getApplicationContext(), new DeleteAccountCommand.Params(mailboxContext));
        AvatarChangeResult avatarChangeResult = AvatarChangeResult.createRequest(getApplicationContext(), mailboxContext, command);
        submitRequest(avatarChangeResult, new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, completeListener));
    }

    @Override
    public void callForDeleteAccount(AccessCallBackHolder holder, String account, String tokensId, CommandCompleteListener2 completeListener) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
        // The phone number comes from stored settings for this account, not from the caller.
        String phone = AccountPhoneSettingsActivity.getPhoneNumber(getApplicationContext(), account);
        TokensSendCommand command = new TokensSendCommand(getApplicationContext(), new TokensSendCommand.Params(mailboxContext, tokensId, TokensSendCommand.Target.DELETE_ACCOUNT, phone));
        AvatarChangeResult avatarChangeResult = AvatarChangeResult.createRequest(getApplicationContext(), mailboxContext, command);
        submitRequest(avatarChangeResult, new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, completeListener));
    }

    @Override
    public void callForCheckPhone(AccessCallBackHolder holder, String account, String tokensId, CommandCompleteListener2 completeListener) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
        // Same token flow as callForDeleteAccount, with the CHECK_PHONE target.
        String phone = AccountPhoneSettingsActivity.getPhoneNumber(getApplicationContext(), account);
        TokensSendCommand command = new TokensSendCommand(getApplicationContext(), new TokensSendCommand.Params(mailboxContext, tokensId, TokensSendCommand.Target.CHECK_PHONE, phone));
        AvatarChangeResult avatarChangeResult = AvatarChangeResult.createRequest(getApplicationContext(), mailboxContext, command);
        submitRequest(avatarChangeResult, new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, completeListener));
    }

    @Override
    public void callForChangePhone(AccessCallBackHolder holder, String account, String tokensId, String newPhone, CommandCompleteListener2 completeListener) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
        // Uses the new phone number from the caller, not the stored one.
        TokensSendCommand command = new TokensSendCommand(getApplicationContext(), new TokensSendCommand.Params(mailboxContext, tokensId, TokensSendCommand.Target.CHANGE_PHONE, newPhone));
        AvatarChangeResult avatarChangeResult = AvatarChangeResult.createRequest(getApplicationContext(), mailboxContext, command);
        submitRequest(avatarChangeResult, new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, completeListener));
    }

    @Override
    public void checkPhone(AccessCallBackHolder holder, String account, CommandCompleteListener2 completeListener) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
        // Reuses DeleteAccountCommand.Params, which only carries the context.
        CheckPhoneCommand checkPhoneCommand = new CheckPhoneCommand(getApplicationContext(), new DeleteAccountCommand.Params(mailboxContext));
        AvatarChangeResult avatarChangeResult = AvatarChangeResult.createRequest(getApplicationContext(), mailboxContext, checkPhoneCommand);
        submitRequest(avatarChangeResult, new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, completeListener));
    }

    @Override
    public void checkPhoneConfirm(AccessCallBackHolder holder, String account, String code, String phone, CommandCompleteListener2 completeListener) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
        // Reuses DeleteAccountConfirmCommand.Params for the code and phone.
        CheckPhoneConfirmCommand checkPhoneConfirmCommand = new CheckPhoneConfirmCommand(getApplicationContext(), new DeleteAccountConfirmCommand.Params(mailboxContext, code, phone));
        AvatarChangeResult avatarChangeResult = AvatarChangeResult.createRequest(getApplicationContext(), mailboxContext, checkPhoneConfirmCommand);
        submitRequest(avatarChangeResult, new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, completeListener));
    }

    @Override
    public void checkEmailInSystemAddressBook(String email, CommandCompleteListener2 completeListener) {
        // A local contacts lookup needing no account, so no access check or auth wrapper.
        submitRequest(new ContactsCheckCommand(getApplicationContext(), email), completeListener);
    }

    @Override
    public void changePhone(AccessCallBackHolder holder, String account, String code, String phone, CommandCompleteListener2 completeListener) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
        ChangePhoneCommand changePhoneCommand = new ChangePhoneCommand(getApplicationContext(), new ChangePhoneCommand.Params(mailboxContext, code, phone));
        AvatarChangeResult avatarChangeResult = AvatarChangeResult.createRequest(getApplicationContext(), mailboxContext, changePhoneCommand);
        submitRequest(avatarChangeResult, new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, completeListener));
    }

    @Override
    public void changePhoneConfirm(AccessCallBackHolder holder, String account, String code, String phone, CommandCompleteListener2 completeListener) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
        // Confirmation reuses DeleteAccountConfirmCommand.Params, as checkPhoneConfirm does.
        ChangePhoneConfirmCommand changePhoneConfirmCommand = new ChangePhoneConfirmCommand(getApplicationContext(), new DeleteAccountConfirmCommand.Params(mailboxContext, code, phone));
        AvatarChangeResult avatarChangeResult = AvatarChangeResult.createRequest(getApplicationContext(), mailboxContext, changePhoneConfirmCommand);
        submitRequest(avatarChangeResult, new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, completeListener));
    }

    @Override
    public void deleteAccountConfirm(AccessCallBackHolder holder, final String account, String code, String phone, CommandCompleteListener2 completeListener) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
        // The anonymous subclass fixes the result type. onPostExecuteRequest ignores the HTTP
        // response, so every request that reaches it yields a freshly constructed result object.
        DeleteAccountConfirmCommand command = new DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, AppsFlyerParams>(getApplicationContext(), new DeleteAccountConfirmCommand.Params(mailboxContext, code, phone)) {

            @Override
            protected AppsFlyerParams onPostExecuteRequest(NetworkCommand.Response httpResponse) throws NetworkCommand.PostExecuteException {
                return new AppsFlyerParams();
            }
        };
        AvatarChangeResult avatarChangeResult = AvatarChangeResult.createRequest(getApplicationContext(), mailboxContext, command);
        submitRequest(avatarChangeResult, new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, completeListener));
    }

    @Override
    public void setThreadsEnable(String account, boolean isThreadsEnable, CommandCompleteListener2 completeListener) {
        // No access check. A new context is built for the named account and passed with the new
        // threads setting to SetThreadsEnabledCmd.
        ThreadsSettingsSaveServerCommand.Params params = new ThreadsSettingsSaveServerCommand.Params(new BaseMailboxContext(getAccount(account)), isThreadsEnable);
        submitRequest(new SetThreadsEnabledCmd(getApplicationContext(), params), completeListener);
    }

    @Override
    public void requestThreadsSettingSync(MailboxContext mailboxContext) {
        // Fire and forget: there is no listener and no access check.
        submitRequest(new ThreadsSettingSyncCommand(getApplicationContext(), mailboxContext));
    }

    @Override
    public ConfigurationContent getConfiguration() {
        // Calls the listener variant with null, so a cache miss still queues a database load with
        // no callback.
        return getConfiguration(null);
    }

    @Override
    public ConfigurationContent getConfiguration(CommandCompleteListener2 listener) {
        // The configuration is cached under id 1. On a miss this returns null and queues a batch
        // select, so later calls can find it in cache.
        ConfigurationContent configuration = getOriginalCache().get(ConfigurationContent.class, 1L);
        if (configuration == null) {
            submitRequest(BatchCommand.createBatch(new SelectConfigurationCommand(getApplicationContext())), listener);
        }
        return configuration;
    }

    @Override
    public void requestConfiguration(Context context) {
        // Starts the configuration chain. The server result goes to
        // RequestConfigurationCompleteListener, which passes an OK result to updateConfiguration.
        // That stores it and records the update time.
        submitRequest(new ServiceCodeCommand(context, getMailboxContext()), new RequestConfigurationCompleteListener());
    }

    @Override
    public AccountManagerPinStorage getPinStorage() {
        return mAccountManagerPinStorage;
    }

    @Override
    public void updateConfiguration(ConfigurationContent content, CommandCompleteListener2 completeListener) {
        // The database update is queued, and polling is rescheduled right away from the new
        // content without waiting for the update.
        submitRequest(BatchCommand.createBatch(new UpdateConfigurationCommand(getApplicationContext(), content)), completeListener);
        if (SettingsActivity.getPushPollingPeriod(getApplicationContext()) > 0) {
        }
        scheduleLocalPushPolling(content.getFetchPeriod());
    }

    private void scheduleLocalPushPolling(int pollingPeriond) {
        // A positive period schedules a periodic local-push sync with that period. Zero or a
        // negative value cancels it. Example: a period of 0 submits CancelSyncCommand.
        if (pollingPeriond > 0) {
            submitRequest(new SyncAccountCommand(getApplicationContext(), new SyncAccountCommand.SyncAccountParams(null, "gmail.google.mail.app.local_pushes", new Bundle(), pollingPeriond)));
        } else {
            submitRequest(new CancelSyncCommand(getApplicationContext(), new CancelSyncCommand.CancelSyncParams("gmail.google.mail.app.local_pushes")));
        }
    }

    @Override
    public MailboxProfile getAccountFromDB(String login) {
        // Blocks on getAccountsFromDB and compares logins with equals, so login must not be null.
        // Returns null when no stored account matches.
        for (MailboxProfile accountsFromDB : getAccountsFromDB()) {
            if (login.equals(accountsFromDB.getLogin())) {
                return accountsFromDB;
            }
        }
        return null;
    }

    @Override
    public List<MailboxProfile> getAccountsFromDB() {
        // Blocks the calling thread until the arbiter finishes the load, through Future.get. A
        // failed response, an interruption or an execution error all give a new empty list, so
        // callers cannot tell failure from no accounts.
        RequestArbitor arbiter = RequestArbitor.from(getApplicationContext());
        LoadAccountsInMailCacheCmd cacheCmd = new LoadAccountsInMailCacheCmd(getApplicationContext());
        try {
            AsyncDbHandler.CommonResponse response =
                    (AsyncDbHandler.CommonResponse) arbiter.submit(cacheCmd).get();
            if (!response.isFailed()) {
                return response.getList();
            }
        } catch (InterruptedException | ExecutionException e) {
        }
        return new ArrayList<>();
    }

    private MailboxContext getMailboxContextAndCheckAccess(String account) throws AccessibilityException {
        // A fresh context for the named account is checked for data manager, PIN and
        // authorization, but not for any folder. Callers build their commands on the returned
        // context.
        BaseMailboxContext mailboxContext = new BaseMailboxContext(getAccount(account));
        new MailboxAccessChecker(getApplicationContext(), mailboxContext, this)
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        return mailboxContext;
    }

    public void requestSyncOfflineData(String login) {
        Bundle bundle = new Bundle();
        // The sync type follows the global threads-mode setting, and the folder is the current
        // one.
        bundle.putString("sync_type_extra",
                BaseSettingsActivity.isThreadsModeEnabled(getApplicationContext()) ?
                        "sync_type_threads" :
                        "sync_type_messages"
        );
        bundle.putLong("sync_folder_extra", getCurrentFolderId());
        requestSyncOffline(login, bundle);
    }

    private void requestSyncOffline(String login, Bundle bundle) {
        Account account = new Account(login, "gmail.google.mail.app");
        // The extras are added to the bundle the caller passed in, so that bundle is changed.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        requestSync(account, "gmail.google.mail.app.offline", bundle);
    }

    @Override
    public AdsManager getAdsManager() {
        return mAdsManager;
    }

    @Override
    public ThreadManager getThreadManager() {
        return mThreadManager;
    }

    @Override
    public MailManager getMailManager() {
        return mMailManager;
    }

    private void logoutFromSmartLock(MailboxContext context) {
        // A credential with the login and a null password is saved later through the Credentials
        // API. The connection is asynchronous, so this returns before anything is saved.
        String login = context.getProfile().getLogin();
        Credential credential = new Credential.Builder(login).setPassword(null).build();
        SmartLockLogoutConnectionCallback callback = new SmartLockLogoutConnectionCallback();
        GoogleApiClient client = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(callback)
                .addOnConnectionFailedListener(callback)
                .addApi(Auth.CREDENTIALS_API)
                .build();
        // The callback fields are filled before connect, so onConnected always has the client and
        // credential it needs.
        callback.client = client;
        callback.credential = credential;
        client.connect();
    }

    /**
     * Connection callback for the logout credential update. Both API results arrive in onResult,
     * and connection failure or suspension is handled by doing nothing.
     */
    @LogConfig(logLevel = Level.D, logTag = "SmartLockLogoutConnectionCallback")
    private static class SmartLockLogoutConnectionCallback implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            ResultCallback<Status> {

        private GoogleApiClient client;
        private Credential credential;

        @Override
        public void onConnected(Bundle bundle) {
            // Both calls run only after a successful connection and report to the same onResult.
            // There is no ordering between their results.
            Auth.CredentialsApi.save(client, credential).setResultCallback(this);
            Auth.CredentialsApi.disableAutoSignIn(client).setResultCallback(this);
        }

        @Override
        public void onConnectionSuspended(int cause) {

        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {

        }

        @Override
        public void onResult(Status status) {

        }
    }

    @Override
    public UndoController getUndoController() {
        return mUndoController;
    }

    /**
     * Runs the base authorized handling, then makes sure the selected folder still exists after a
     * folder sync.
     */
    private class FoldersRequestCompleted extends OnAuthorizedCommandCompleted {

        public FoldersRequestCompleted(AccessCallBackHolder holder, MailboxProfile profile, CommonDataManager dataManager) {
            super(holder, profile, dataManager);
        }

        @Override
        public void onCommandComplete(BaseCommand command) {
            super.onCommandComplete(command);
            ensureExistingFolderSelected();
        }
    }

    /**
     * Same as the unchecked wrapper, except that a cancelled command is not forwarded to the
     * listener. The base authorized handling still runs for it.
     */
    public static class OnAuthCommandCompletedWithListener extends OnAuthCommandCompletedWithListenerUnchecked {

        public OnAuthCommandCompletedWithListener(AccessCallBackHolder holder, MailboxProfile profile,
                                                  CommonDataManager dataManager, CommandCompleteListener2 listener) {
            super(holder, profile, dataManager, listener);
        }

        @Override
        protected boolean isAllowed(BaseCommand cmd) {
            return !cmd.isCancelled();
        }
    }

    /**
     * Passes single-command results to a delegate and carries the login they belong to. A null
     * delegate is allowed and silently skipped.
     */
    public static class OnSingleCommandCompleted implements SingleCommandCallback {

        private final String mLogin;
        private final SingleCommandCallback mCallback;

        public OnSingleCommandCompleted(String login, SingleCommandCallback callback) {
            mLogin = login;
            mCallback = callback;
        }

        @Override
        public <T> void onSingleComplete(BaseCommand<?, T> command, T result) {
            if (mCallback != null) {
                mCallback.onSingleComplete(command, result);
            }
        }

        public String getLogin() {
            return mLogin;
        }
    }

    /**
     * The base authorized handling runs before the listener. isAllowed is the hook subclasses use
     * to filter; here every command passes, and a null listener is skipped.
     */
    @LogConfig(logLevel = Level.D, logTag = "OnAuthCommandCompletedWithListenerUnchecked")
    public static class OnAuthCommandCompletedWithListenerUnchecked extends OnAuthorizedCommandCompleted {

        private CommandCompleteListener2 listener;

        public OnAuthCommandCompletedWithListenerUnchecked(AccessCallBackHolder holder, MailboxProfile profile,
                                                  CommonDataManager dataManager, CommandCompleteListener2 listener) {
            super(holder, profile, dataManager);
            this.listener = listener;
        }

        @Override
        public void onCommandComplete(BaseCommand command) {
            super.onCommandComplete(command);
            if (isAllowed(command) && listener != null) {
                listener.onCommandComplete(command);
            }
        }

        protected boolean isAllowed(BaseCommand cmd) {
            return true;
        }
    }

    /**
     * Runs the base initialization first and then one retry group per account still marked as
     * deleting. The retry list is collected when this group is constructed, not when it executes.
     */
    private class LogoutRetryCommandGroup extends CompositeCommand implements DataManagerInitializationCommand {

        private final BaseCommand mBaseInitializationCommand;

        public LogoutRetryCommandGroup(BaseCommand baseInitializationCommand) {
            mBaseInitializationCommand = baseInitializationCommand;
            addCommand(mBaseInitializationCommand);
            for (BaseCommand command : collectLogoutRetryCommands()) {
                addCommand(command);
            }
        }

        // Accounts that were marked as deleting but not fully removed get their logout repeated
        private List<BaseCommand> collectLogoutRetryCommands() {
            List<BaseCommand> result = new ArrayList<>();
            AccountManagerFacade accountManager = Authenticator.getFacade(getApplicationContext());
            // Only accounts of this app's type whose deleting marker was set by
            // markProfileAsDeleting are retried.
            for (Account account : accountManager.getAccountsByType2("gmail.google.mail.app")) {
                if ("account_value_deleted".equals(accountManager.peekAuthToken2(account, "account_key_deleted"))) {
                    MailboxProfile profile = getAccount(account.name);
                    result.add(createLogoutRetryCommand(profile));
                }
            }
            return result;
        }

        private BaseCommand createLogoutRetryCommand(final MailboxProfile profile) {
            // The steps run in order: AddAccountCmd for the login, database clearing, session
            // logout, then removal from the original cache and a switch to another account.
            return new CompositeCommand() {
                {
                    addCommand(new AddAccountCmd(new AddAccountCmd.AddAccountParams(getApplicationContext(), profile.getLogin())));
                    addCommand(new ClearProfileDbCommand(getApplicationContext(), profile));
                    addCommand(new LogoutUpdateSessionCommand(getApplicationContext(), profile));
                    addCommand(new SwitchToNextAccountCmd(profile));
                }
            };
        }

        @Override
        public boolean getAllAccountsInAccountManager() {
            // Delegates to the base initialization command, which must implement
            // DataManagerInitializationCommand or this cast fails.
            return ((DataManagerInitializationCommand)mBaseInitializationCommand).getAllAccountsInAccountManager();
        }
    }

    /**
     * Executes the last step of a repeated logout as a command: the profile is dropped from the
     * original cache, then the current account moves to the next remaining one.
     */
    private class SwitchToNextAccountCmd extends BaseCommand<MailboxProfile, Void> {

        public SwitchToNextAccountCmd(MailboxProfile profile) {
            super(profile);
        }

        @Override
        protected Void onExecute() {
            MailboxProfile profile = getParams();
            getOriginalCache().remove(MailboxProfile.class, profile.getLogin());
            switchToNextAccount(profile);
            return null;
        }
    }

    /**
     * Records the time of the configuration update whenever the completed command is a
     * BatchCommand and the context exists. The command's result status is not checked.
     */
    private class UpdateConfigurationCompleteListener implements CommandCompleteListener2 {

        @Override
        public void onCommandComplete(BaseCommand cmd) {
            if (cmd instanceof BatchCommand && getApplicationContext() != null) {
                BaseSettingsActivity.saveConfigurationUpdateTime(getApplicationContext(), System.currentTimeMillis());
            }
        }
    }

    /**
     * Only an OK result from ServiceCodeCommand has its configuration data stored through
     * updateConfiguration. Other results are ignored.
     */
    private class RequestConfigurationCompleteListener implements CommandCompleteListener2 {

        @Override
        public void onCommandComplete(BaseCommand cmd) {
            Object result = cmd.getResult();
            if (CommandStatusHelper.statusOK(result)) {
                if (cmd instanceof ServiceCodeCommand) {
                    updateConfiguration((ConfigurationContent) ((CommandStatus.OK) result).getData(), new UpdateConfigurationCompleteListener());
                }
            }
        }
    }
}
