package ru.pelraro.mailbox.cmd.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.search.SubjectTerm;

import com.sun.mail.imap.IMAPStore;

import gmail.google.mail.app.launch.AppLauncher;
import mailservice.MailService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.AccountCredentials;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * J2 for an account of another provider: signed in as joe@gmx.de, switched to IMAP, it finds its
 * provider's servers in providers.json by the domain, logs in with its password (GreenMail on this
 * machine stands in for the provider's server), and lists and reads its mail. The mail service signs
 * such a mailbox in when its provider's server takes the password.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's TLS asks for ciphers Conscrypt lacks
public class ImapAccountTest {

    private static final String LOGIN = "joe@gmx.de";

    private MailService mService;

    @Before
    public void startServer() throws Exception {
        mService = AppLauncher.startMailService(LOGIN + ":secret");
        LocalImapsStore.start(LOGIN, "secret");
        LocalImapsStore.deliver(LOGIN, "Hello over IMAP", "The body of the letter");
    }

    @After
    public void stopServer() {
        LocalImapsStore.stop();
        mService.stop();
    }

    @Test
    public void accountOfAnotherProviderReadsItsMailOverImap() throws Exception {
        final CommonDataManager dataManager = SignedIn.dataManager();
        SignedIn.signInOnService(LOGIN, "secret");
        SignedIn.waitFor(() -> dataManager.getCache().getFoldersCache().get(MailBoxFolder.FOLDER_ID_ARCHIVE, LOGIN) != null);

        // the service's folders give way to the IMAP server's
        SignedIn.setTransport(LOGIN, MailboxProfile.TransportType.IMAP);
        SignedIn.waitFor(() -> dataManager.getCache().getFoldersCache().getAll(LOGIN).stream().anyMatch(f -> "INBOX".equals(f.getFullName())));
        assertEquals("[INBOX]", dataManager.getCache().getFoldersCache().getAll(LOGIN).stream().map(MailBoxFolder::getName).collect(Collectors.toList()).toString());

        final Completion listed = new Completion();
        dataManager.getMessagesLoader().refresh(0L).withAccessCallBack(new AccessCallBackHolder(null, null))
                .withCompleteListener(listed).load();
        SignedIn.waitFor(listed);
        List<MailMessage> inbox = dataManager.getCache().getMailHeadersCache().getAll(0L);
        assertEquals(1, inbox.size());
        assertEquals("Hello over IMAP", inbox.get(0).getSubject());

        final Completion read = new Completion();
        dataManager.getMailMessage(new AccessCallBackHolder(null, null), inbox.get(0).getId(), true, read, RequestInitiator.MANUAL);
        SignedIn.waitFor(read);
        MailMessageContent content = (MailMessageContent) ((CommandStatus<?>) read.mCommand.getResult()).getData();
        assertTrue(content.getBodyPlain(), content.getBodyPlain().contains("The body of the letter"));
    }

    @Test
    public void mailServiceSignsInTheMailboxWhoseProviderTakesThePassword() throws Exception {
        MailService service = AppLauncher.startMailService("");
        service.imap = LocalImapsStore.sServer;
        try {
            Bundle refused = Authenticator.Type.DEFAULT.getMPopStrategy().authenticate(RuntimeEnvironment.getApplication(),
                    new AccountCredentials(LOGIN, "wrong"), new Bundle());
            assertEquals(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, refused.getInt(AccountManager.KEY_ERROR_CODE));
            SignedIn.signInOnService(LOGIN, "secret");
            assertTrue(service.account(LOGIN) != null);
        } finally {
            service.stop();
        }
    }

    @Test
    public void wrongPasswordOrUnknownProviderGivesNoAuth() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        AccountManager manager = AccountManager.get(app);
        Account account = new Account(LOGIN, Authenticator.ACCOUNT_TYPE);
        manager.addAccountExplicitly(account, "wrong", null);
        manager.setUserData(account, "type", Authenticator.Type.DEFAULT.toString());
        ShadowLooper.idleMainLooper();
        MailboxProfile profile = new MailboxProfile(LOGIN).switchTransport(MailboxProfile.TransportType.IMAP);

        Object refused = new LoadFoldersGroup(app, new BaseMailboxContext(profile)).execute();
        assertTrue(String.valueOf(refused), refused instanceof CommandStatus.NO_AUTH);
        // the sign-in dialog asks for the password again
        assertEquals("value_unauthorized", manager.getUserData(account, "key_unauthorized"));

        Account other = new Account("ann@nowhere.example", Authenticator.ACCOUNT_TYPE);
        manager.addAccountExplicitly(other, "secret", null);
        manager.setUserData(other, "type", Authenticator.Type.DEFAULT.toString());
        ShadowLooper.idleMainLooper();
        Object unknown = new LoadFoldersGroup(app, new BaseMailboxContext(new MailboxProfile(other.name))).execute();
        assertTrue(String.valueOf(unknown), unknown instanceof CommandStatus.NO_AUTH);
    }

    /** A page and the search of an IMAP folder begin with its newest mail, also where dates tie. */
    @Test
    public void pagesAndSearchesBeginWithTheNewestMail() throws Exception {
        Session session = Session.getInstance(new Properties());
        IMAPStore store = (IMAPStore) session.getStore("imaps");
        store.connect("imap.gmx.net", LOGIN, "secret");
        final Date later = new Date(1893456000000L);
        for (int i = 0; i < 2; i++) {
            MimeMessage tie = new MimeMessage(session) {
                @Override
                public Date getReceivedDate() {
                    return later;
                }
            };
            tie.setSubject("Tie " + i);
            tie.setText("body");
            store.getFolder("INBOX").appendMessages(new MimeMessage[]{tie});
        }
        MailBoxFolder inbox = new MailBoxFolder("Inbox", 0L);
        inbox.setFullName("INBOX");

        Object page = new ImapLoadMessagesCommand(new ImapLoadMessagesCommand.LoadParams(inbox, Range.of(0, 1)), store).execute();
        Object found = new ImapPreSearchCommand(new ImapPreSearchCommand.PreSearchParams(new SubjectTerm("Tie"),
                Collections.singletonList(inbox)), store).execute();

        assertEquals("Tie 1", ((ImapLoadMessagesCommand.LoadResult) ((CommandStatus<?>) page).getData()).getMessages().get(0).getSubject());
        assertEquals(3, ((List<ImapMessageKey>) ((CommandStatus<?>) found).getData()).get(0).getMessageNumber());
        store.close();
    }

    private static class Completion implements CommandCompleteListener2, Callable<Boolean> {
        volatile BaseCommand<?, ?> mCommand;

        @Override
        public void onCommandComplete(BaseCommand cmd) {
            mCommand = cmd;
        }

        @Override
        public Boolean call() {
            return mCommand != null;
        }
    }
}
