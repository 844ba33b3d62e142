package ru.pelraro.mailbox.cmd.sendmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import gmail.google.mail.app.R;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailAttacheEntryVirtual;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.ui.writemail.LocalMailServer;
import ru.pelraro.ui.writemail.SharingActivity;

/**
 * Sends against the mail server stood in locally: a file shared into the write screen is uploaded
 * with its progress shown, and a refused upload sends nothing; a file removed from an edited draft
 * goes from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {

    private MailApplication mApp;
    private LocalMailServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = (MailApplication) RuntimeEnvironment.getApplication();
        mServer = new LocalMailServer(mApp);
        LocalMailServer.signIn(mApp);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private Object send(SendMailParameters.Builder builder) throws Exception {
        final AtomicReference<BaseCommand> done = new AtomicReference<BaseCommand>();
        mApp.getDataManager().startSendingMailMessage(LocalMailServer.LOGIN, null, builder, new CommandCompleteListener2() {
            @Override
            public void onCommandComplete(BaseCommand command) {
                done.set(command);
            }
        });
        SignedIn.waitFor(() -> done.get() != null);
        return done.get().getResult();
    }

    /** A file shared into the write screen whose upload the server refuses: its progress is shown, the error too, and nothing is sent. */
    @Test
    public void refusedUploadSendsNothing() throws Exception {
        File file = File.createTempFile("report", ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("file body".getBytes("UTF-8"));
        out.close();
        mServer.answer("POST /cgi-bin/sentmsg?dataType=script", "[\"AjaxResponse\",\"Error\",{}]");
        final SharingActivity screen = Robolectric.buildActivity(SharingActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"bob@example.com"}).putExtra(Intent.EXTRA_SUBJECT, "Report")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))).setup().get();
        SignedIn.waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);

        screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container).onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_send));
        SignedIn.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("send_error_dialog") != null);

        assertEquals(1, mServer.find("POST /cgi-bin/sentmsg").size());
        // the progress shown reaches the file's size (float sums may round one byte down)
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown = dialog instanceof ProgressDialog ? Math.max(shown, ((ProgressDialog) dialog).getProgress()) : shown;
        }
        assertTrue(String.valueOf(shown), shown >= 99);
    }

    @Test
    public void fileRemovedFromADraftGoesFromTheServer() throws Exception {
        Attach onServer = new Attach();
        onServer.setFileId("f1");
        MailAttacheEntryVirtual entry = new MailAttacheEntryVirtual(onServer);
        // the draft's form gives its editor the mail's attachments on the server (BaseMailFragment.setupHeader)
        AttachmentsEditor editor = new AttachmentsEditor();
        editor.setAttachments(Collections.singletonList(entry));
        editor.removeAttachment(entry);

        assertTrue(send(new DraftEditSendMailParameters.DraftEditParametersBuilder().setSendingModeMessageId("1003")
                .setTo("bob@example.com").setAttachmentsEditor(editor)) instanceof CommandStatus.OK);

        String removal = mServer.find("POST /cgi-bin/sentmsg?ajax_call=1&func_name=remove_attach").get(0);
        assertTrue(removal, removal.contains("id=f1"));
    }
}
