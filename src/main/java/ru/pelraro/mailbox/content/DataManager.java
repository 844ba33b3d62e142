/*
 * Declares the one entry point through which screens reach accounts, configuration, folders,
 * messages, filters, PIN storage, ads and sync; it has no implementation of its own. Most
 * server-bound operations take an AccessCallBackHolder and declare AccessibilityException. They
 * report their outcome later through a CommandCompleteListener2 rather than a return value.
 * Long-running ones, such as sending, avatar uploads and attachment loads, also hand back a
 * Cancelable. The operational account is shared state: setAccount or setAccountOrThrow sets it and
 * getMailboxContext reads it back, while registered ContextChangedListener observers receive the
 * new MailboxContext.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.Collection;
import java.util.List;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.fragments.settings.pin.AccountManagerPinStorage;
import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.UndoController;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.LoadAttachesCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;

/**
 * Facade between presentation layer and all underlying managers.
 */
public interface DataManager {

    /**
     * Listener for context changes
     */
    interface ContextChangedListener {
        void onContextChanged(MailboxContext context);
    }

    /**
     * Passed to requestLogout and deleteProfile; its single method receives the MailboxProfile
     * involved.
     */
    interface LogoutLastAccountListener {
        void onLogout(MailboxProfile profile);
    }

    /**
     * Checked exception that carries only a folder id; it is built with no message or cause, so
     * getFolderId is the only detail a catcher can read.
     */
    class FolderAuthException extends Exception {

        private static final long serialVersionUID = -8668578176118596940L;

        private final long folderId;

        public FolderAuthException(long aFolderId) {
            super();
            folderId = aFolderId;
        }

        public long getFolderId() {
            return folderId;
        }
    }

    /**
     * Takes a plain Runnable, so the notification carries no arguments; a listener that needs
     * configuration or account data must read it back through this interface.
     */
    void addInitializedListener(Runnable listener);

    /**
     * Add listener for context changes
     *
     * @param listener listener to add
     */
    void addContextChangedListener(ContextChangedListener listener);

    /**
     * Remove listener for context changes
     *
     * @param listener listener to remove
     */
    void removeContextChangedListener(ContextChangedListener listener);

    /**
     * Returns the configuration directly; the overload below also takes a completion listener.
     */
    ConfigurationContent getConfiguration();

    boolean isInitialized();

    void requestConfiguration(Context context);

    /**
     * Besides returning a ConfigurationContent, this overload accepts the CommandCompleteListener2
     * completion callback used throughout this interface.
     */
    ConfigurationContent getConfiguration(CommandCompleteListener2 commandCompleteListener);

    /**
     * Returns nothing, so the listener is the only place where completion of the update can be
     * observed.
     */
    void updateConfiguration(ConfigurationContent newConfiguration, CommandCompleteListener2 listener);

    void requestLogout(LogoutLastAccountListener listener);

    /**
     * Unlike requestLogout, this takes no listener, so callers get no callback for any account.
     */
    void requestLogoutAll();

    /**
     * Set current operational account.
     *
     * @param account specific account or null
     */
    void setAccount(MailboxProfile account);


    /**
     * Set current operational account.
     *
     * @param account specific account.
     */
    void setAccountOrThrow(MailboxProfile account) throws AuthAccess.AuthAccessException;

    /**
     * Get current operational account. Also, see {@link #setAccount(MailboxProfile)} comments
     */
    MailboxContext getMailboxContext();

    /**
     * Two account sources are offered: getAccounts and getAccountsFromDB, plus the single-login
     * pair getAccount and getAccountFromDB. The FromDB variants name the database as their source.
     */
    List<MailboxProfile> getAccounts();

    List<MailboxProfile> getAccountsFromDB();

    MailboxProfile getAccount(String login);

    MailboxProfile getAccountFromDB(String login);

    /**
     * Uses the same callback type as requestLogout, so one listener implementation can serve both
     * deletion and logout.
     */
    void deleteProfile(MailboxProfile account, LogoutLastAccountListener listener);

    /**
     * The loaders use different key types: messages and threads use Long ids, thread messages use
     * a String, and search results use a MailboxSearch query.
     */
    EntityManager<MailMessage, Long> getMessagesLoader();

    EntityManager<MailMessage, String> getThreadMessagesLoader();

    EntityManager<MailMessage, MailboxSearch> getSearchLoader();

    EntityManager<MailThreadRepresentation, Long> getThreadsLoader();

    /**
     * Get default applications' context.
     *
     * @return application's context
     */
    Application getApplicationContext();

    /**
     * Get folder that is (mail client) currently in
     */
    long getCurrentFolderId();

    /**
     * Takes a raw folder id with no access holder; getCurrentFolderId is the matching getter.
     */
    void setFolderId(long folderId);

    /**
     * Receives the MailboxContext and FolderLogin explicitly instead of taking them from the
     * current account.
     */
    void loginInFolder(AccessCallBackHolder access, MailboxContext context, FolderLogin folderLogin,
                       CommandCompleteListener2 listener) throws AccessibilityException;

    /**
     * Identifies the target by an Android Account and a folder URL string, unlike the long folder
     * ids used elsewhere; initParams is an arbitrary Bundle.
     */
    void requestSync(Account account, String folderUrl, Bundle initParams);

    void terminateSession(String folderId, CommandCompleteListener2 listener);

    /**
     * Here, as in terminateSession, the folder id is a String rather than a long.
     */
    void requestUrgentSync(String folderId);

    /**
     * Account deletion and the phone operations come in groups: a direct call, a callFor variant
     * and a Confirm variant that adds a code. Parameter order differs between them; for example,
     * callForCheckPhone takes phone then login, while checkPhoneConfirm takes code, login, phone.
     * Positional String arguments must therefore be matched carefully.
     */
    void deleteAccount(AccessCallBackHolder access, String code, CommandCompleteListener2 listener) throws AccessibilityException;

    void callForDeleteAccount(AccessCallBackHolder access, String login, String password, CommandCompleteListener2 listener) throws AccessibilityException;

    void deleteAccountConfirm(AccessCallBackHolder access, String login, String code, String password, CommandCompleteListener2 listener) throws AccessibilityException;

    void checkPhone(AccessCallBackHolder access, String phone, CommandCompleteListener2 listener) throws AccessibilityException;

    void callForCheckPhone(AccessCallBackHolder access, String phone, String login, CommandCompleteListener2 listener) throws AccessibilityException;

    void checkPhoneConfirm(AccessCallBackHolder access, String code, String login, String phone, CommandCompleteListener2 listener) throws AccessibilityException;

    void changePhone(AccessCallBackHolder access, String phone, String code, String password, CommandCompleteListener2 listener) throws AccessibilityException;

    void callForChangePhone(AccessCallBackHolder access, String phone, String code, String password, CommandCompleteListener2 listener) throws AccessibilityException;

    void changePhoneConfirm(AccessCallBackHolder access, String code, String password, String phone, CommandCompleteListener2 listener) throws AccessibilityException;

    /**
     * The filter ids are varargs, so one call can delete several filters; the listener comes
     * before the login here.
     */
    void deleteFilter(AccessCallBackHolder access, CommandCompleteListener2 commandCompleteListener, String login, String... ids) throws AccessibilityException;

    void changeName(String code, AccessCallBackHolder access, String name, String mailName, CommandCompleteListener2 listener) throws AccessibilityException;

    /**
     * Takes a BaseCommand and also returns a BaseCommand.
     */
    BaseCommand shareApp(AccessCallBackHolder access, BaseCommand command, CommandCompleteListener2 listener) throws AccessibilityException;

    Cancelable replyMailMessage(AccessCallBackHolder access, String login, String folderId, String messageId, CommandCompleteListener2 listener) throws AccessibilityException;

    /**
     * Two overloads fetch a message: this one by message id, the next by
     * MailViewFragment.HeaderInfo. The varargs types choose which SelectMailContent content types
     * are requested, and force is passed through as a flag.
     */
    void getMailMessage(AccessCallBackHolder access, String msgId, boolean force, CommandCompleteListener2 listener, RequestInitiator requestInitiator, SelectMailContent.ContentType... types) throws AccessibilityException;

    void getMailMessage(AccessCallBackHolder access, MailViewFragment.HeaderInfo headerInfo, boolean force, CommandCompleteListener2 listener, RequestInitiator requestInitiator, SelectMailContent.ContentType... types) throws AccessibilityException;

    /**
     * Attachment progress arrives through the observer as LoadAttachesCommand.AttachProgress
     * values; the returned Cancelable lets the caller stop the load.
     */
    Cancelable loadAttaches(AccessCallBackHolder access, Collection<AttachInformation> attaches, String login, String folderId,
                            String msgId, ProgressObserver<LoadAttachesCommand.AttachProgress> observer, CommandCompleteListener2 listener) throws AccessibilityException;

    /**
     * Unlike most server operations here, this takes a MailboxContext instead of an access holder
     * and declares no checked exception.
     */
    Cancelable addAvatar(
            MailboxContext mailboxContext, String avatar, ProgressObserver<ChangeAvatarCommand.UploadProgress> observer,
            CommandCompleteListener2 commandCompleteListener);

    void updateFilter(String code, AccessCallBackHolder access, FilterParameters item, String filterId, CommandCompleteListener2 listener) throws AccessibilityException;

    void deleteFolder(AccessCallBackHolder access, MailBoxFolder folder, CommandCompleteListener2 commandCompleteListener) throws AccessibilityException;

    void updateFolder(AccessCallBackHolder access, MailBoxFolder folder, CommandCompleteListener2 commandCompleteListener) throws AccessibilityException;

    void createFilter(String code, AccessCallBackHolder access, FilterParameters item, CommandCompleteListener2 listener) throws AccessibilityException;

    void getSearchSuggestion(AccessCallBackHolder access, CommandCompleteListener2 commandCompleteListener) throws AccessibilityException;

    /**
     * PIN checking and saving report only through the listener; getPinStorage exposes the
     * AccountManagerPinStorage directly.
     */
    void checkPin(PinCode itemToCheck, CommandCompleteListener2 listener);

    void savePin(PinCode itemToSave, CommandCompleteListener2 listener);

    AccountManagerPinStorage getPinStorage();

    /**
     * Synchronous lookup by login, unlike refreshFilters below, which goes through an access
     * holder and a listener.
     */
    List<Filter> getFilters(String login);

    void setThreadsEnable(String login, boolean enable, CommandCompleteListener2 listener);

    void refreshFilters(AccessCallBackHolder access, String code, CommandCompleteListener2 listener) throws AccessibilityException;

    /**
     * The sender addresses are varargs; lookup progress is reported as
     * GetEmailsInAddressbookCmd.ProgressData.
     */
    void checkMailsSenderInAddressbook(AccessCallBackHolder access, CommandCompleteListener2 listener,
                                       ProgressObserver<GetEmailsInAddressbookCmd.ProgressData> observer, String... from) throws AccessibilityException;

    void checkThreadsSenderInAddressbook(AccessCallBackHolder access, CommandCompleteListener2 listener,
                                         ProgressObserver<GetEmailsInAddressbookCmd.ProgressData> observer, String... from) throws AccessibilityException;

    /**
     * Needs no access holder and throws no checked exception, unlike the two address book checks
     * above.
     */
    void checkEmailInSystemAddressBook(String email, CommandCompleteListener2 listener);

    void saveAttachmentToCloud(AccessCallBackHolder access, CommandCompleteListener2 listener, Collection<Attach> attachs) throws AccessibilityException;

    ThreadManager getThreadManager();

    /**
     * Returns the thread directly and declares no AccessibilityException, although it takes an
     * access holder.
     */
    MailThread getThread(AccessCallBackHolder access, String threadId);

    <P> boolean isFeatureSupported(MailFeature<P> feature, P... params);

    List<MailBoxFolder> getRealFolders(AccessCallBackHolder access) throws AccessibilityException;

    /**
     * A second overload names the account the folder belongs to through accountTo.
     */
    MailBoxFolder getFolder(AccessCallBackHolder access, long folderId);

    MailBoxFolder getFolder(AccessCallBackHolder access, long folderId, MailboxProfile accountTo);

    <P> boolean isFeatureSupported(String login, MailFeature<P> feature, P... params);

    /**
     * A companion to getRealFolders; both return lists directly yet may throw
     * AccessibilityException.
     */
    List<MailBoxFolder> getAllFolders(AccessCallBackHolder access) throws AccessibilityException;

    void refreshUserData(MailboxContext context, CommandCompleteListener2 listener);

    void refreshUserDataWithoutAuth();

    void refreshAttachLinks(AccessCallBackHolder access, MailMessageContent content, CommandCompleteListener2 listener) throws AccessibilityException;

    void cleanFolder(AccessCallBackHolder access, long folderId, CommandCompleteListener2 listener) throws AccessibilityException;

    void requestThreadsSettingSync(MailboxContext contentMerger);

    void createFolder(AccessCallBackHolder access, MailBoxFolder addition, CommandCompleteListener2 listener) throws AccessibilityException;

    void checkFilterExisting(FilterParameters filter, CommandCompleteListener2 listener);

    /**
     * requestTag is a String passed ahead of the access holder; upload progress arrives as
     * ChangeAvatarCommand.UploadProgress.
     */
    Cancelable startSendingAvatarImage(String requestTag, AccessCallBackHolder access, String from, ProgressObserver<ChangeAvatarCommand.UploadProgress> observer, CommandCompleteListener2 listener) throws AccessibilityException;

    /**
     * Takes a SendMailParameters.Builder rather than built parameters, along with a String params
     * value.
     */
    Cancelable startSendingMailMessage(String params, AccessCallBackHolder access, SendMailParameters.Builder itemToSend, CommandCompleteListener2 listener) throws AccessibilityException;

    MailManager getMailManager();

    AdsManager getAdsManager();

    UndoController getUndoController();
}
