package ru.pelraro.mailbox.cmd.imap;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.ConscryptMode;

import gmail.google.mail.app.R;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * J8 for an account of another provider: a mail sent from the write screen goes
 * out over the provider's SMTP server and its copy is kept in the account's Sent folder over IMAP
 * (GreenMail on this machine stands in for both).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's TLS asks for ciphers Conscrypt lacks
public class ImapSendTest {

    private static final String LOGIN = "joe@gmx.de";

    private GreenMail mImap;
    private GreenMail mSmtp;

    @Before
    public void startServers() throws Exception {
        mImap = LocalImapsStore.start(LOGIN, "secret");
        // the provider's Sent folder, named in providers.json
        mImap.getManagers().getImapHostManager().createMailbox(mImap.getUserManager().getUser(LOGIN), "Gesendet");
        ServerSetup smtps = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS);
        smtps.setServerStartupTimeout(30000);
        mSmtp = new GreenMail(smtps);
        mSmtp.start();
        mSmtp.setUser(LOGIN, LOGIN, "secret");
        LocalSmtpTransport.sServer = new InetSocketAddress("127.0.0.1", mSmtp.getSmtps().getPort());
    }

    @After
    public void stopServers() {
        LocalImapsStore.stop();
        LocalSmtpTransport.sServer = null;
        mSmtp.stop();
    }

    @Test
    public void mailGoesOutOverSmtpAndIsKeptInSent() throws Exception {
        final CommonDataManager dataManager = SignedIn.dataManager();
        SignedIn.signIn(LOGIN, "secret");
        SignedIn.setTransport(LOGIN, MailboxProfile.TransportType.IMAP);
        SignedIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // the account's folders are listed, Sent among them
                return dataManager.getCache().getFoldersCache().get(500000L, LOGIN) != null;
            }
        });
        // the write screen's send
        WriteActivity write = Robolectric.buildActivity(WriteActivity.class, WriteActivity.createActionIntent(
                RuntimeEnvironment.getApplication().getString(R.string.action_new_mail))).setup().get();
        SignedIn.waitFor(() -> write.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        NewMailFragment form = (NewMailFragment) write.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((CompoundLetterView) form.getView().findViewById(R.id.to)).getEditText().setText("ann@example.org");
        ((EditText) form.getView().findViewById(R.id.subject)).setText("Hello over SMTP");
        ((EditText) form.getView().findViewById(R.id.mailbox_create_new_body)).setText("The letter");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_send));
        SignedIn.waitFor(() -> mSmtp.getReceivedMessages().length > 0 && store().getFolder("Gesendet").getMessageCount() > 0);

        MimeMessage[] received = mSmtp.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Hello over SMTP", received[0].getSubject());
        assertEquals("ann@example.org", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
        Store store = store();
        Folder sent = store.getFolder("Gesendet");
        sent.open(Folder.READ_ONLY);
        assertEquals("Hello over SMTP", sent.getMessage(1).getSubject());
        store.close();
    }

    private Store store() throws Exception {
        Store store = mImap.getImaps().createStore();
        store.connect(LOGIN, "secret");
        return store;
    }
}
