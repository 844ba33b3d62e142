/*
 * Connects an IMAP store with the account's login and password, and reports bad credentials as an
 * authentication status instead of an exception. login creates a store when none is given, then
 * tries to connect up to five times with half-second pauses. It saves the account through
 * ImapAccountHelper on success and clears it on an authentication failure. That failure leaves
 * runWithStore as the private unchecked InvalidCredentialsException. The overridden
 * executeWithAuthStatus turns it into a NO_AUTH status carrying the login, the class's
 * CommandProtocol annotation and the password.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;
import android.text.TextUtils;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.server.CommandProtocol;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerErrorInfo;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "ImapLoginCommand")
class ImapLoginCommand extends ImapCommand {

    private static final int MAX_STORE_CONNECT_ATTEMPS = 5;
    private static final int STORE_CONNECT_PAUSE_MS = 500;

    private final ImapAccountHelper accountManager;

    @Override
    protected Object runWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return login(store);
    }

    @Override
    protected Object onExecute() {
        return executeWithAuthStatus();
    }

    /**
     * Without a store, login builds one from the credentials.
     */
    public ImapLoginCommand(ImapAccountCredentials params, ImapAccountHelper accountHelper) {
        super(params, null);
        this.accountManager = accountHelper;
    }

    public ImapLoginCommand(ImapAccountCredentials params, ImapAccountHelper accountHelper, IMAPStore store) {
        super(params, store);
        this.accountManager = accountHelper;
    }

    /**
     * An empty password fails at once, before any store is created or any connection is tried. An
     * authentication failure is not retried, while any other MessagingException waits 500 ms and
     * tries again. When every attempt fails, the method throws a MessagingException naming the
     * incoming host.
     */
    protected IMAPStore login(IMAPStore store) throws MessagingException, CancelledException {
        if (TextUtils.isEmpty(((ImapAccountCredentials) getParams()).getPassword())) {
            throw new InvalidCredentialsException();
        }
        if (store == null) {
            store = (IMAPStore) ImapTransportType.IMAP.create((ImapAccountCredentials) getParams())
                    .getStore(ImapTransportType.IMAP.getTransportName());
        }
        String userLogin = ((ImapAccountCredentials) getParams()).getLogin();
        // The loop runs only while the store reports itself disconnected.
        for (int loginAttemp = 0; !store.isConnected() && loginAttemp < MAX_STORE_CONNECT_ATTEMPS; loginAttemp++) {
            try {
                store.connect(((ImapAccountCredentials) getParams()).getIncomingEndpoint().getHost(), userLogin,
                        ((ImapAccountCredentials) getParams()).getPassword());
                // Credentials are saved only after connect returns without throwing.
                Account account = new Account(userLogin, "gmail.google.mail.app");
                accountManager.saveCredentials(account);
                return store;
            } catch (AuthenticationFailedException ex) {
                accountManager.clearCredentials(new Account(userLogin, "gmail.google.mail.app"));
                throw new InvalidCredentialsException(ex);
            } catch (MessagingException ex) {
                pauseBeforeRetry(STORE_CONNECT_PAUSE_MS);
            }
        }
        throw new MessagingException("Could not login to "
                + ((ImapAccountCredentials) getParams()).getIncomingEndpoint().getHost());
    }

    /**
     * An interrupt during the pause is reported as cancellation, which ends the retries.
     */
    private void pauseBeforeRetry(int millis) throws CancelledException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new CancelledException();
        }
    }

    @Override
    protected boolean isLoginRequired() {
        return true;
    }


    /**
     * Only InvalidCredentialsException is converted here; any other exception thrown out of super
     * passes on unchanged.
     */
    @Override
    protected CommandStatus<? extends IMAPStore> executeWithAuthStatus() {
        try {
            return super.executeWithAuthStatus();
        } catch (InvalidCredentialsException ex) {
            ServerErrorInfo errorInfo =
                    new ServerErrorInfo(((ImapAccountCredentials) getParams()).getLogin(),
                            getClass().getAnnotation(CommandProtocol.class),
                            ((ImapAccountCredentials) getParams()).getPassword());
            return new CommandStatus.NO_AUTH<>(errorInfo);
        }
    }

    /**
     * Unchecked, so it can leave runWithStore, whose signature declares only checked messaging,
     * I/O and cancellation exceptions, and be caught in executeWithAuthStatus.
     */
    private static class InvalidCredentialsException extends RuntimeException {

        private static final long serialVersionUID = 2480605357299778145L;

        public InvalidCredentialsException() {
            super();
        }

        public InvalidCredentialsException(Exception e) {
            super(e.getMessage(), e);
        }
    }

}
