/*
 * Reacts to a finished command on behalf of one profile. For commands that report an authorization
 * status, at most one case is handled, checked in this order: auth failure, folder access failure,
 * a request to switch to IMAP. Independently of that, a folder-not-exists result is passed to the
 * callback holder. Clearing folder logins on auth failure, and the folder-not-exists notice,
 * happen only when this profile's login matches the profile active in the data manager's mailbox
 * context.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.impl.AuthorizationAwareCommand;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "OnAuthorizedCommandCompleted")
public class OnAuthorizedCommandCompleted implements CommandCompleteListener2 {

    private final AccessCallBackHolder mAccessCallBackHolder;

    private final MailboxProfile mProfile;

    private final CommonDataManager mDataManager;

    public OnAuthorizedCommandCompleted(AccessCallBackHolder holder, MailboxProfile profile, CommonDataManager manager){
        mAccessCallBackHolder = holder;
        mProfile = profile;
        mDataManager = manager;
    }

    @Override
    public void onCommandComplete(BaseCommand command) {
        if (command instanceof AuthorizationAwareCommand) {
            CommandStatus authorizationStatus = ((AuthorizationAwareCommand) command).getAuthorizationStatus();
            if (isAuthFail(authorizationStatus)) {
                handleAuthFail(command);
            } else if (isFolderAccessFail(authorizationStatus)) {
                handleFolderAccessFail(command, (Long) authorizationStatus.getData());
            } else if (needChangeTransportToImap(authorizationStatus)) {
                handleSwitchTransport(MailboxProfile.TransportType.IMAP);
            }
        }

        // Checked even for commands that are not authorization-aware or were just cancelled above,
        // so both branches can act on one command.
        Object result = command.getResult();
        if (isFolderNotExistsError(result)) {
            handleFolderNotExist((MailCommandStatus.ERROR_FOLDER_NOT_EXIST) result);
        }
    }

    private void handleFolderNotExist(MailCommandStatus.ERROR_FOLDER_NOT_EXIST result) {
        final MailboxProfile currentProfile = mDataManager.getMailboxContext().getProfile();
        if (currentProfile != null && mProfile.getLogin().equals(currentProfile.getLogin())) {
            if (mAccessCallBackHolder != null) {
                mAccessCallBackHolder.onCannotResolveFolder(result.getData());
            }
        }
    }

    private boolean isFolderNotExistsError(Object resultValue) {
        return resultValue instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST;
    }

    /**
     * Replaces the data manager's account with an IMAP copy of this profile; mProfile itself keeps
     * its old transport.
     */
    private void handleSwitchTransport(MailboxProfile.TransportType transportType) {
        mDataManager.setAccount(mProfile.switchTransport(transportType));
    }

    /**
     * Clears folder logins only if this profile is the active one, but always notifies the holder
     * (when present) with this profile and then cancels the command.
     */
    private void handleAuthFail(BaseCommand command) {
        final MailboxContext context = mDataManager.getMailboxContext();
        final MailboxProfile activeProfile = context.getProfile();
        if (activeProfile != null && mProfile.getLogin().equals(activeProfile.getLogin())) {
            context.clearFolderLogins();
        }

        if (mAccessCallBackHolder != null) {
            mAccessCallBackHolder.onAuthAccessDenied(mProfile);
        }
        command.cancel();
    }

    /**
     * The folder id comes from the status data, which must be a Long; the cast and unboxing throw
     * if it is anything else or null. When the folder is not found, nothing is notified and the
     * command is not cancelled.
     */
    private void handleFolderAccessFail(BaseCommand command, long folderId) {
        if (mDataManager != null) {
            final MailBoxFolder folder = mDataManager.getFolder(null, folderId);
            if (folder != null) {
                // mark the folder as access denied
                folder.setAccessType(1);
                if (mAccessCallBackHolder != null) {
                    mAccessCallBackHolder.onFolderAccessDenied(folder);
                }
                command.cancel();
            }
        }
    }

    protected String getLogin(){
        return mProfile.getLogin();
    }

    private boolean isAuthFail(CommandStatus command) {
        return command instanceof CommandStatus.NO_AUTH
                || command instanceof CommandStatus.AUTH_CANCELLED;
    }

    private boolean isFolderAccessFail(CommandStatus command) {
        return command instanceof CommandStatus.FOLDER_ACCESS_DENIED;
    }

    private boolean needChangeTransportToImap(CommandStatus command) {
        return command instanceof MailCommandStatus.SWITCH_TO_IMAP;
    }

}
