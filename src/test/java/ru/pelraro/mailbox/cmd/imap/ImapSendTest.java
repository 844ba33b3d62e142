package ru.pelraro.mailbox.cmd.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * J8 for an account of another provider: a mail the compose screen hands to the data manager goes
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
        final BaseCommand<?, ?>[] done = new BaseCommand<?, ?>[1];
        SendMailParameters.Builder builder = new SendMailParameters.Builder().setTo("ann@example.org")
                .setSubject("Hello over SMTP").setMessageBodyPlain("The letter").setMessageBodyHtml("<p>The letter</p>")
                .setAttachmentsEditor(new AttachmentsEditor());

        dataManager.startSendingMailMessage(LOGIN, null, builder, new CommandCompleteListener2() {
            @Override
            public void onCommandComplete(BaseCommand cmd) {
                done[0] = cmd;
            }
        });
        SignedIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0] != null;
            }
        });

        assertTrue(String.valueOf(done[0].getResult()), done[0].getResult() instanceof CommandStatus.OK);
        MimeMessage[] received = mSmtp.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Hello over SMTP", received[0].getSubject());
        assertEquals("ann@example.org", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
        Store store = mImap.getImaps().createStore();
        store.connect(LOGIN, "secret");
        Folder sent = store.getFolder("Gesendet");
        sent.open(Folder.READ_ONLY);
        assertEquals("Hello over SMTP", sent.getMessage(1).getSubject());
        store.close();
    }
}
