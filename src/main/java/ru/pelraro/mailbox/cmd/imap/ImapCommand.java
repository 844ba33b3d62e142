/*
 * Base class for IMAP operations that run against a shared IMAPStore. onExecute calls
 * executeWithAuthStatus, which checks the session, calls the subclass's runWithStore and wraps the
 * outcome in a CommandStatus: OK with the value, BAD_SESSION, ERROR or CANCELLED. It also records
 * a "result" entry in the logger parameters. Subclasses also get a lazily created value converter,
 * helpers that close folders with or without expunge, and a cancellation check to call between
 * steps.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import javax.mail.Folder;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.LoggedCommand;
import ru.pelraro.mailbox.cmd.server.ApiFactories;
import ru.pelraro.mailbox.cmd.server.CommandProtocol;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerErrorInfo;
import ru.pelraro.mailbox.content.impl.AuthorizationAwareCommand;
import ru.pelraro.mailbox.serverapi.request.CacheControl;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "IMAP")
@CommandProtocol(name = "IMAP", factory = ApiFactories.ApiFactoryProvider.class)
@CacheControl(controller = ImapSessionCacheController.class)
@LogConfig(logLevel = Level.D, logTag = "ImapCommand")
abstract class ImapCommand<P, V> extends LoggedCommand<P, Object> implements AuthorizationAwareCommand {
    /**
     * Created on first use by the synchronized getValuesConverter, so every caller shares one
     * instance per command.
     */
    private ImapValuesConverter valuesConverter;
    private final IMAPStore store;

    @Override
    protected Object onExecute() {
        return executeWithAuthStatus();
    }

    public ImapCommand(P params, IMAPStore store) {
        super(params);
        this.store = store;
    }

    public IMAPStore getStore() {
        return store;
    }

    /**
     * Both MessagingException and IOException map to ERROR, and the exception class name is logged
     * as the result. Only a CancelledException thrown by runWithStore maps to CANCELLED.
     */
    protected CommandStatus<? extends V> executeWithAuthStatus() {
        CommandStatus status;
        try {
            // With the default isLoginRequired of false, a null or disconnected store yields
            // BAD_SESSION without calling runWithStore.
            if (!isLoginRequired() && !isSessionActive()) {
                // The error info carries only the protocol annotation, with no message or code.
                status = new CommandStatus.BAD_SESSION<V>(new ServerErrorInfo(null, getCommandProtocol(), null));
            } else {
                V result = runWithStore(store);
                getParamsForLogger().put("result", "OK");
                status = new CommandStatus.OK<V>(result);
            }
        } catch (MessagingException | IOException e) {
            getParamsForLogger().put("result", e.getClass().toString());
            status = new CommandStatus.ERROR<V>();
        } catch (CancelledException e) {
            getParamsForLogger().put("result", "CANCELLED");
            e.printStackTrace();
            status = new CommandStatus.CANCELLED<V>();
        }
        return status;
    }

    /**
     * Whether the command logs in itself, so it runs without a connected store.
     */
    protected boolean isLoginRequired() {
        return false;
    }

    /**
     * A null store counts as no active session, the same as a disconnected one.
     */
    protected boolean isSessionActive() {
        return store != null && store.isConnected();
    }

    /**
     * This throws the unchecked CancellationException, not CancelledException, so executeWithAuthStatus's
     * CANCELLED branch does not catch it and it propagates out of executeWithAuthStatus.
     */
    protected void checkCancelled() throws CancelledException {
        if (isCancelled()) {
            throw new CancellationException();
        }
    }

    public synchronized ImapValuesConverter getValuesConverter() {
        if (valuesConverter == null) {
            valuesConverter = new ImapValuesConverter();
        }
        return valuesConverter;
    }

    @Override
    public CommandStatus<?> getAuthorizationStatus() {
        // The cast relies on the stored result being the CommandStatus that onExecute returns.
        return (CommandStatus<?>) getResult();
    }

    public static CommandProtocol getCommandProtocol() {
        // Reads the annotation declared on ImapCommand itself, so every subclass reports the same
        // IMAP protocol entry.
        return ImapCommand.class.getAnnotation(CommandProtocol.class);
    }

    protected void closeFolder(Folder folder) throws MessagingException {
        closeFolder(folder, false);
    }

    protected void closeFolderWithExpunge(Folder folder) throws MessagingException {
        closeFolder(folder, true);
    }

    /**
     * Skipping folders that are not open lets finally blocks call this even when open() threw.
     * With expunge true, the server removes messages flagged as deleted.
     */
    private void closeFolder(Folder folder, boolean expunge) throws MessagingException {
        if (folder.isOpen()) {
            folder.close(expunge);
        }
    }

    @Override
    public String getNameForEventLogger() {
        return getClass().getSimpleName();
    }

    /**
     * Runs the actual IMAP work. Its value becomes the OK payload, and its exceptions pick the
     * ERROR or CANCELLED status.
     */
    protected abstract V runWithStore(final IMAPStore store) throws MessagingException, IOException, CancelledException;

    /**
     * Checked exception that executeWithAuthStatus turns into a CANCELLED status.
     */
    protected static class CancelledException extends Exception {
        private static final long serialVersionUID = 119727198582332879L;
    }
}
