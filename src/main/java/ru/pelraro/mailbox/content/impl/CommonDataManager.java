package ru.pelraro.mailbox.content.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.ActivityLifecycleTracker;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.BatchCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;
import ru.pelraro.mailbox.cmd.SwitchTransportCommand;
import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.cmd.database.SelectConfigurationCommand;
import ru.pelraro.mailbox.cmd.server.FoldersLogoutCommand;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.PinAccess;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.cache.BufferedObjectCache;
import ru.pelraro.mailbox.content.cache.MailCache;
import ru.pelraro.mailbox.content.impl.prefetch.PrefetcherStateListener;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The part of the data manager every account shares: the current account and folder, the access
 * checks, the in-memory caches of what the screens show and the observers of content URIs, the
 * submission of commands and the initialization at start (accounts and configuration are read
 * from the database before {@link #isInitialized()} turns true). Screens reach it as
 * CommonDataManager.from(context).
 */
@LogConfig(logLevel = Level.D, logTag = "CommonDataManager")
public abstract class CommonDataManager implements DataManager, ResourceObservable, ActivityLifecycleTracker.BackgroundListener {

    private static final Log LOG = Log.getLog(CommonDataManager.class);

    private static final String PREF_CURRENT_ACCOUNT = "cur_account_login";
    private static final String PREF_UNREAD_COUNTERS = "unread_counters";

    /**
     * The command that runs at start; it tells whether every stored account is known to the
     * account manager.
     */
    public interface DataManagerInitializationCommand {
        boolean getAllAccountsInAccountManager();
    }

    private final Application mApplication;
    private final String mDefaultAccount;
    private final BaseMailboxContext mMailboxContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<ContextChangedListener> mContextChangedListeners = new CopyOnWriteArrayList<ContextChangedListener>();
    private final List<Runnable> mInitializedListeners = new ArrayList<Runnable>();
    private final List<ResourceObserver> mObservers = new CopyOnWriteArrayList<ResourceObserver>();
    private final UriMapper mUriMapper = new UriMapper();
    private final MailCache mCache;
    private final BufferedObjectCache mOriginalCache;
    private volatile boolean mInitialized;
    private volatile boolean mAllAccountsInAccountManager = true;
    private InitializationCommand mInitializationCommand;
    private PrefetcherStateListener mPrefetcherStateListener;

    public CommonDataManager(Application application, String defaultAccount) {
        mApplication = application;
        mDefaultAccount = defaultAccount;
        mMailboxContext = new BaseMailboxContext(null);
        mCache = new MailCache(mMailboxContext, this);
        mOriginalCache = new BufferedObjectCache(mCache);
        // started once the subclass is built, since the subclass shapes the command
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                initialize();
            }
        });
    }

    public static CommonDataManager from(Context context) {
        return ((MailApplication) context.getApplicationContext()).getDataManager();
    }

    @Override
    public Application getApplicationContext() {
        return mApplication;
    }

    // ---------------------------------------------------------------- initialization

    private void initialize() {
        submitRequest(createInitializationCommand(), new CommandCompleteListener2() {
            @Override
            public void onCommandComplete(BaseCommand cmd) {
                onInitialized(cmd);
            }
        });
    }

    /**
     * The command that runs at start: it connects the DAOs to the caches, brings the stored
     * accounts in line with the account manager and reads the accounts and the configuration.
     */
    protected BaseCommand<?, ?> createInitializationCommand() {
        mInitializationCommand = new InitializationCommand();
        return mInitializationCommand;
    }

    private void onInitialized(BaseCommand<?, ?> command) {
        if (command instanceof DataManagerInitializationCommand) {
            mAllAccountsInAccountManager = ((DataManagerInitializationCommand) command).getAllAccountsInAccountManager();
        }
        if (mMailboxContext.getProfile() == null && mInitializationCommand != null) {
            MailboxProfile profile = findProfile(mInitializationCommand.getAccounts(), mDefaultAccount);
            if (profile != null) {
                setAccount(profile);
            }
        }
        List<Runnable> listeners;
        synchronized (mInitializedListeners) {
            mInitialized = true;
            listeners = new ArrayList<Runnable>(mInitializedListeners);
            mInitializedListeners.clear();
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    private static MailboxProfile findProfile(List<MailboxProfile> profiles, String login) {
        if (login != null) {
            for (MailboxProfile profile : profiles) {
                if (login.equals(profile.getLogin())) {
                    return profile;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * The listener runs on the main thread once initialization finished; at once if it has.
     */
    @Override
    public void addInitializedListener(Runnable listener) {
        synchronized (mInitializedListeners) {
            if (!mInitialized) {
                mInitializedListeners.add(listener);
                return;
            }
        }
        listener.run();
    }

    /**
     * False when a stored account could not be added to the account manager at start.
     */
    public boolean isAllAccountsInAccountManager() {
        return mAllAccountsInAccountManager;
    }

    // ---------------------------------------------------------------- accounts and context

    @Override
    public MailboxContext getMailboxContext() {
        return mMailboxContext.getCopy();
    }

    /**
     * The context itself, not a copy: a change of its folder is a change of the current folder.
     */
    protected BaseMailboxContext getMailboxContextOrigin() {
        return mMailboxContext;
    }

    @Override
    public void setAccount(MailboxProfile account) {
        MailboxProfile old = mMailboxContext.getProfile();
        MailboxProfile stored = account != null ? getAccount(account.getLogin()) : null;
        mMailboxContext.setProfile(account);
        saveCurrentAccount(account);
        // none is left after the last sign-out: the screens go to the splash, not to no account
        if (account != null) {
            for (ContextChangedListener listener : mContextChangedListeners) {
                listener.onContextChanged(getMailboxContext());
            }
        }
        if (stored != null && stored.getTransportType() != account.getTransportType()) {
            switchTransport(account);
        } else if (account != null && !account.equals(old)) {
            notifyProfileChanged(account);
        }
    }

    /**
     * A profile of another transport (MailboxProfile.switchTransport): the account's mail of the
     * old transport goes and the new type is stored, then the account is applied to it (push) and
     * its folders are read anew.
     */
    private void switchTransport(final MailboxProfile account) {
        submitRequest(new SwitchTransportCommand(mApplication, account), new CommandCompleteListener2() {
            @Override
            public void onCommandComplete(BaseCommand cmd) {
                account.getTransportType().onTransportApplied(mApplication, account);
                // the old transport's folders left the database (SwitchTransportDbCmd) but not the caches
                for (MailBoxFolder folder : mCache.getFoldersCache().getAll(account.getLogin())) {
                    mOriginalCache.remove(MailBoxFolder.class, folder.getGeneratedId());
                }
                clearCache();
                notifyProfileChanged(account);
            }
        });
    }

    @Override
    public void setAccountOrThrow(MailboxProfile account) throws AuthAccess.AuthAccessException {
        new AuthAccess(mApplication, new BaseMailboxContext(account)).checkAccess();
        setAccount(account);
    }

    private void saveCurrentAccount(MailboxProfile account) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mApplication).edit();
        if (account != null) {
            editor.putString(PREF_CURRENT_ACCOUNT, account.getLogin());
        } else {
            editor.remove(PREF_CURRENT_ACCOUNT);
        }
        editor.apply();
    }

    /**
     * Called when another account became the current one.
     */
    protected void notifyProfileChanged(MailboxProfile profile) {
        notifyResourceChanged(MailboxProfile.getContentUri());
        PrefetcherStateListener listener = getPrefetcherStateListener();
        if (listener != null) {
            listener.onProfileChanged();
        }
    }

    /**
     * Called when the current account logs out, before it is cleaned.
     */
    protected void onLogout() {
        PrefetcherStateListener listener = getPrefetcherStateListener();
        if (listener != null) {
            listener.onLogout();
        }
    }

    @Override
    public void addContextChangedListener(ContextChangedListener listener) {
        mContextChangedListeners.add(listener);
    }

    @Override
    public void removeContextChangedListener(ContextChangedListener listener) {
        mContextChangedListeners.remove(listener);
    }

    /**
     * The accounts read at start and since, in account order; deleted accounts are not among
     * them.
     */
    @Override
    public List<MailboxProfile> getAccounts() {
        return mCache.getAccountsCache().getElements(new SimpleCacheImpl.SelectCondition<MailboxProfile>() {
            @Override
            public boolean suits(MailboxProfile profile) {
                return true;
            }
        });
    }

    @Override
    public MailboxProfile getAccount(String login) {
        return login != null ? mCache.getAccountsCache().get(login) : null;
    }

    /**
     * The stored account of the login, or a bare profile of it when none is stored.
     */
    public MailboxProfile extractProfile(String login) {
        MailboxProfile profile = getAccount(login);
        return profile != null ? profile : new MailboxProfile(login);
    }

    public boolean hasMyComAccount(Context context) {
        for (MailboxProfile profile : getAccounts()) {
            if (EmailServiceResources.MailServiceResources.fromAccount(profile.getLogin())
                    == EmailServiceResources.MailServiceResources.MYCOM) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the session cookie of the current account into the browser's cookie store.
     */
    public void setUpSessionInBrowser() {
        MailboxProfile profile = mMailboxContext.getProfile();
        if (profile != null) {
            profile.setUpSessionInBrowser(mApplication);
        }
    }

    @Override
    public <P> boolean isFeatureSupported(MailFeature<P> feature, P... params) {
        return getMailboxContext().isFeatureSupported(feature, params);
    }

    @Override
    public <P> boolean isFeatureSupported(String login, MailFeature<P> feature, P... params) {
        return new BaseMailboxContext(getAccount(login)).isFeatureSupported(feature, params);
    }

    // ---------------------------------------------------------------- folders

    @Override
    public long getCurrentFolderId() {
        return mMailboxContext.getFolderId();
    }

    /**
     * Another folder is a change of the context too: its listeners (the mail list, the folder
     * list) show the new folder.
     */
    @Override
    public void setFolderId(long folderId) {
        boolean changed = mMailboxContext.getFolderId() != folderId;
        mMailboxContext.setFolder(folderId);
        PrefetcherStateListener listener = getPrefetcherStateListener();
        if (listener != null) {
            listener.onFolderChanged(getMailboxContext());
        }
        if (changed) {
            for (ContextChangedListener contextListener : mContextChangedListeners) {
                contextListener.onContextChanged(getMailboxContext());
            }
        }
    }

    /**
     * The folder the mail list opens with: the current one, or the inbox.
     */
    public MailBoxFolder getInitialFolder(Context context) {
        MailBoxFolder folder = getFolder(null, getCurrentFolderId());
        if (folder == null) {
            folder = getFolder(null, MailBoxFolder.FOLDER_ID_INBOX);
        }
        if (folder == null) {
            folder = new MailBoxFolder(null, MailBoxFolder.FOLDER_ID_INBOX);
        }
        return folder;
    }

    /**
     * Goes to the inbox when the current folder is no longer among the folders of the account.
     */
    protected void ensureExistingFolderSelected() {
        long folderId = getCurrentFolderId();
        if (!MailBoxFolder.isVirtual(folderId) && mMailboxContext.getProfile() != null
                && mCache.getFoldersCache().get(folderId) == null
                && !mCache.getFoldersCache().getAll().isEmpty()) {
            setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
        }
    }

    /**
     * The archive action is offered for accounts that have an archive folder.
     */
    public boolean needArchiveAction() {
        return mCache.getFoldersCache().get(MailBoxFolder.FOLDER_ID_ARCHIVE) != null;
    }

    /**
     * In the archive, the trash and spam the delete action stays; elsewhere archive comes first.
     */
    public boolean showArchiveActionInCurrentFolder() {
        long folderId = getCurrentFolderId();
        return needArchiveAction() && folderId != MailBoxFolder.FOLDER_ID_ARCHIVE
                && folderId != MailBoxFolder.FOLDER_ID_TRASH && folderId != MailBoxFolder.FOLDER_ID_SPAM;
    }

    public boolean showArchiveActionInSearch() {
        return needArchiveAction();
    }

    // ---------------------------------------------------------------- unread counters

    /**
     * The unread messages of the folders counted in the account's badge: all but spam and trash.
     */
    public int getTotalUnreadCount(List<MailBoxFolder> folders) {
        int total = 0;
        if (folders != null) {
            for (MailBoxFolder folder : folders) {
                if (!MailBoxFolder.isSpam(folder) && !MailBoxFolder.isTrash(folder) && !MailBoxFolder.isVirtual(folder)) {
                    total += Math.max(folder.getUnreadMessagesCount(), 0);
                }
            }
        }
        return total;
    }

    public void setUnreadCount(Context context, String login, int count) {
        if (login != null) {
            context.getApplicationContext().getSharedPreferences(PREF_UNREAD_COUNTERS, Context.MODE_PRIVATE)
                    .edit().putInt(login, Math.max(count, 0)).apply();
            notifyResourceChanged(MailboxProfile.getContentUri(login));
        }
    }

    public int getAccountUnreadCount(String login) {
        return login == null ? 0 : mApplication.getSharedPreferences(PREF_UNREAD_COUNTERS, Context.MODE_PRIVATE).getInt(login, 0);
    }

    public int getAccountsUnreadCount() {
        int total = 0;
        for (MailboxProfile profile : getAccounts()) {
            total += getAccountUnreadCount(profile.getLogin());
        }
        return total;
    }

    // ---------------------------------------------------------------- access checks

    protected MailboxAccessChecker getAccessChecker() {
        return new MailboxAccessChecker(mApplication, getMailboxContext(), this);
    }

    public void checkPinAccess() throws AccessibilityException {
        new PinAccess(mApplication).checkAccess();
    }

    public void checkAuthAccessOrThrow() throws AccessibilityException {
        new AuthAccess(mApplication, getMailboxContext()).checkAccess();
    }

    // ---------------------------------------------------------------- commands

    public void submitRequest(BaseCommand<?, ?> command) {
        submitRequest(command, null);
    }

    public void submitRequest(BaseCommand<?, ?> command, CommandCompleteListener2 listener) {
        RequestArbitor.from(mApplication).execute3(command, listener);
    }

    /**
     * The callback hears of each command of the batch as it completes.
     */
    public void submitRequest(BatchCommand command, CommandCompleteListener2 listener, SingleCommandCallback callback) {
        RequestArbitor.from(mApplication).execute2(command, listener, callback);
    }

    protected void cancelRequests() {
        RequestArbitor.from(mApplication).cancelAll();
        PrefetcherStateListener listener = getPrefetcherStateListener();
        if (listener != null) {
            listener.cancel();
        }
    }

    // ---------------------------------------------------------------- app visibility

    /**
     * The unlock time against which the PIN was asked on the app's last return, while it is not
     * entered; null when the PIN was not asked.
     */
    private Long mPinAskedSince;

    /**
     * The password protected folders opened in this session are locked again when the app leaves
     * the screen: the server's folder logins are ended and the local ones dropped, so the folder
     * asks for its password when the user comes back. The PIN lock timeout starts then too: the
     * PIN is asked when the user comes back after it.
     */
    @Override
    public void onBackground(Activity activity) {
        if (mMailboxContext.wasFolderLogin()) {
            submitRequest(new FoldersLogoutCommand(mApplication, new FoldersLogoutCommand.Params(getMailboxContext())));
            mMailboxContext.clearFolderLogins();
        }
        // A PIN asked on the return and not entered since keeps the app locked.
        if (mPinAskedSince == null || mPinAskedSince != ProtectionSettingsActivity.getLastEnteredTime(mApplication)) {
            ProtectionSettingsActivity.setLastEnteredTime(mApplication, SystemClock.elapsedRealtime());
        }
    }

    /**
     * Notes whether the PIN is asked on this return, and since which unlock.
     */
    @Override
    public void onForeground(Activity activity) {
        try {
            checkPinAccess();
            mPinAskedSince = null;
        } catch (AccessibilityException e) {
            mPinAskedSince = ProtectionSettingsActivity.getLastEnteredTime(mApplication);
        }
    }

    // ---------------------------------------------------------------- caches

    /**
     * The caches of the main thread, which the screens read.
     */
    public MailCache getCache() {
        return mCache;
    }

    /**
     * The object cache the DAOs use; what it holds reaches {@link #getCache()} shortly after.
     */
    public BufferedObjectCache getOriginalCache() {
        return mOriginalCache;
    }

    /**
     * Drops the messages and threads held in memory; accounts, folders and settings stay. The
     * resource observers are told (onCleanedUp) on the main thread.
     */
    public void clearCache() {
        mOriginalCache.clear(MailMessage.class);
        mOriginalCache.clear(MailThreadRepresentation.class);
        mOriginalCache.clear(MailThread.class);
        Runnable notification = new Runnable() {
            @Override
            public void run() {
                for (ResourceObserver observer : mObservers) {
                    observer.onCleanedUp();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notification.run();
        } else {
            mMainHandler.post(notification);
        }
    }

    // ---------------------------------------------------------------- prefetch

    private synchronized PrefetcherStateListener getPrefetcherStateListener() {
        if (mPrefetcherStateListener == null && mInitialized) {
            mPrefetcherStateListener = new PrefetcherStateListener(this);
        }
        return mPrefetcherStateListener;
    }

    public void onEmailBodyLoaded(MailMessageContent content) {
        PrefetcherStateListener listener = getPrefetcherStateListener();
        if (listener != null) {
            listener.onEmailBodyLoaded(content);
        }
    }

    public void onThreadLoaded(String threadId) {
        PrefetcherStateListener listener = getPrefetcherStateListener();
        if (listener != null) {
            listener.onThreadLoaded(threadId);
        }
    }

    /**
     * Asks for the bodies of the messages on screen.
     */
    public void prefetchMailContents(List<String> ids) {
        PrefetcherStateListener listener = getPrefetcherStateListener();
        if (listener != null) {
            listener.onSnippetsPrefetch(ids);
        }
    }

    /**
     * New mail was checked for in the folder; the prefetch follows the check.
     */
    public void prefetchOnCheckNew(Long folderId) {
        PrefetcherStateListener listener = getPrefetcherStateListener();
        if (listener != null) {
            listener.onCheckNew(System.currentTimeMillis());
        }
    }

    // ---------------------------------------------------------------- resource observers

    @Override
    public void registerObserver(ResourceObserver observer) {
        if (observer != null && !mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    @Override
    public void unregisterObserver(ResourceObserver observer) {
        mObservers.remove(observer);
    }

    public void unregisterAll() {
        mObservers.clear();
    }

    @Override
    public void notifyResourceChanged(Uri resource) {
        dispatch(resource, false, false);
    }

    @Override
    public void notifyResourceInvalidated(Uri resource) {
        dispatch(resource, true, false);
    }

    /**
     * Like notifyResourceInvalidated, but always later on the main thread.
     */
    public void postResourceInvalidated(Uri resource) {
        dispatch(resource, true, true);
    }

    private void dispatch(Uri resource, final boolean invalidated, boolean post) {
        final String contentType;
        try {
            contentType = mUriMapper.getContentType(resource);
        } catch (IllegalArgumentException e) {
            LOG.w("no content type for " + resource);
            return;
        }
        Runnable notification = new Runnable() {
            @Override
            public void run() {
                for (ResourceObserver observer : mObservers) {
                    if (observer.isInterestedIn(contentType)) {
                        if (invalidated) {
                            observer.onInvalidated();
                        } else {
                            observer.onChanged();
                        }
                    }
                }
            }
        };
        if (!post && Looper.myLooper() == Looper.getMainLooper()) {
            notification.run();
        } else {
            mMainHandler.post(notification);
        }
    }

    /**
     * Gives the DAOs of the cached entities the object cache, so what they read and write reaches
     * the caches of the screens.
     */
    private void attachObjectCache() {
        for (Class<?> clazz : mCache.getCachedClasses()) {
            com.j256.ormlite.dao.Dao<?, ?> dao = MailContentProvider.getDao(mApplication, clazz);
            if (dao != null && dao.getObjectCache() != mOriginalCache) {
                try {
                    dao.setObjectCache(mOriginalCache);
                } catch (java.sql.SQLException e) {
                    LOG.e("cannot cache " + clazz, e);
                }
            }
        }
    }

    /**
     * Connects the caches, refreshes the stored accounts (and checks the account manager knows
     * them), then reads the accounts and the configuration.
     */
    private class InitializationCommand extends CompositeCommand implements DataManagerInitializationCommand {

        private final RefreshAccounts mRefreshAccounts;
        private final LoadAccountsInMailCacheCmd mLoadAccounts;

        InitializationCommand() {
            mRefreshAccounts = new RefreshAccounts(mApplication, new ArrayList<MailboxProfile>());
            mLoadAccounts = new LoadAccountsInMailCacheCmd(mApplication);
            addCommand(new BaseCommand<Void, Void>(null) {
                @Override
                protected Void onExecute() {
                    attachObjectCache();
                    return null;
                }
            });
            addCommand(mRefreshAccounts);
            addCommand(mLoadAccounts);
            addCommand(new SelectConfigurationCommand(mApplication));
        }

        List<MailboxProfile> getAccounts() {
            AsyncDbHandler.CommonResponse<MailboxProfile, String> response = mLoadAccounts.getResult();
            if (response == null || response.isFailed()) {
                return new ArrayList<MailboxProfile>();
            }
            return new ArrayList<MailboxProfile>(response.getList());
        }

        @Override
        public boolean getAllAccountsInAccountManager() {
            return mRefreshAccounts.getAllAccountsInAccountManager();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{context=" + mMailboxContext + ", initialized=" + mInitialized
                + ", accounts=" + Arrays.toString(getAccounts().toArray()) + "}";
    }
}
