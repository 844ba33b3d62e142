/*
 * Base for the IMAP command groups. The constructor queues a login command that yields account
 * credentials, and its success queues a connect command. The first store produced by a connect
 * command is handed to onStoreReady, where subclasses queue their own work. A child result that is
 * a CommandStatus.ERROR ends the group through finishWithStatus, and that stored status takes
 * priority over the result when the group finishes. IMAP bad-session errors are rewritten into a
 * request built from the stored credentials, and that request leads to a new connect command.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerErrorInfo;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ImapCommandGroup")
class ImapCommandGroup extends AvatarChangeResult {

    /**
     * Set once, from the first successful connection; later connections are ignored.
     */
    private IMAPStore store;
    /**
     * Taken from the login command and reused by every connect command, including
     * re-authentication.
     */
    private final ImapAccountHelper authenticator;
    /**
     * Null until the login command succeeds; ImapAuthorizationRequest and setupAuthCmd read it.
     */
    private ImapAccountCredentials credentials;
    private CommandStatus<?> status; // итоговый статус группы, заданный через finishWithStatus

    public ImapCommandGroup(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        ImapLoginCommand2 cmd = new ImapLoginCommand2(context, mailboxContext.getProfile().getLogin());
        authenticator = cmd.getAuthProvider();
        addCommand(cmd);
    }

    public IMAPStore getStore() {
        return store;
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> cmd) {
        T object = super.onExecuteCommand(cmd);
        // Cancelled commands are skipped, so a cancelled login never starts a connection.
        if (cmd instanceof ImapLoginCommand2 && (object instanceof CommandStatus.OK) && !cmd.isCancelled()) {
            CommandStatus.OK<ImapAccountCredentials> credentials = (CommandStatus.OK<ImapAccountCredentials>) object;
            startLogin(credentials.getData());
        } else if (cmd instanceof ImapLoginCommand && (object instanceof CommandStatus.OK) && !cmd.isCancelled()) {
            IMAPStore store = (IMAPStore)((CommandStatus.OK) object).getData();
            if (this.store == null) { // обрабатываем только первое подключение
                this.store = store;
                onStoreReady(this.store);
            }
        }
        if (object instanceof CommandStatus.ERROR) { // Ошибка, не будем проглатывать
            // This runs after both branches, so an error from any child, the login steps included,
            // clears the queue and becomes the group's status.
            finishWithStatus((CommandStatus<?>) object);
        }
        return object;
    }

    protected void startLogin(ImapAccountCredentials credentials) {
        this.credentials = credentials;
        // On the first call store is still null, because it is set only after this connect command
        // succeeds.
        addCommand(new ImapLoginCommand(this.credentials, authenticator, store));
    }

    protected void finishWithStatus(CommandStatus<?> status) {
        // Clearing the queue means no other child runs once a final status is set.
        removeAllCommands();
        this.status = status;
        if (status instanceof CommandStatus.OK) {
        }
    }

    @Override
    protected Object onExecute() {
        // The queued children run first; a status set through finishWithStatus then wins over
        // whatever setResult stored.
        super.onExecute();
        return status == null ? getResult() : status;
    }

    protected void onStoreReady(IMAPStore store) {

    }

    /**
     * Built from the stored credentials, so it can be created only after the login command has
     * succeeded.
     */
    private class ImapAuthorizationRequest extends ServerErrorInfo {
        public ImapAuthorizationRequest() {
            super(credentials.getLogin(), ImapCommand.getCommandProtocol(), credentials.getPassword());
        }
    }

    @Override
    protected void onBadSession(CommandStatus.BAD_SESSION<?> result) {
        String sessionProviderName = result.getErrorInfo().getSessionProvider().getName();
        // Only sessions whose provider is named IMAP get the rewritten request; others go to the
        // base handling unchanged.
        if (sessionProviderName.equals("IMAP")) { //NON-NLS
            super.onBadSession(new CommandStatus.BAD_SESSION(new ImapAuthorizationRequest()));
        } else {
            super.onBadSession(result);
        }
    }

    @Override
    protected void setupAuthCmd(ServerErrorInfo authInfo) {
        if (authInfo instanceof ImapAuthorizationRequest) {
            // Re-authenticates with the same credentials and helper and passes in the current
            // store.
            addAuthCommand(new ImapLoginCommand(credentials, authenticator, store));
        } else {
            super.setupAuthCmd(authInfo);
        }
    }

    @Override
    public CommandStatus<?> getAuthorizationStatus() {
        // Reports the final status if one was set, and OK otherwise.
        if (status != null) {
            return status;
        }
        return new CommandStatus.OK();
    }

    // после отмены статусы выполненных команд не применяются
    @Override
    protected void onSetStatusFromExecutedCommand(CommandStatus<?> status) {
        // Locks on the same object as cancel, so a status can't be applied while cancel is setting
        // CANCELLED.
        synchronized (this) {
            if (!isCancelled()) {
                super.onSetStatusFromExecutedCommand(status);
            }
        }
    }

    @Override
    public void cancel() {
        synchronized (this) {
            super.cancel();
            setResult(new CommandStatus.CANCELLED());
        }
    }
}
