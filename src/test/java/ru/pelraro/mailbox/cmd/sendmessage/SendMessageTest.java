package ru.pelraro.mailbox.cmd.sendmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentEvents;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailAttacheEntryVirtual;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.ui.writemail.LocalMailServer;

/**
 * The sends the compose screens start through the data manager, against the mail server stood in
 * locally: a file added to a mail is uploaded with its progress shown, and a refused upload sends
 * nothing.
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

    @Test
    public void refusedUploadSendsNothing() throws Exception {
        File file = File.createTempFile("report", ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("file body".getBytes("UTF-8"));
        out.close();
        AttachmentsEditor editor = new AttachmentsEditor();
        editor.addAttachments(Collections.<MailAttacheEntry>singletonList(
                new MailAttacheEntryLocalFile(file.length(), file.getName(), file.getAbsolutePath(), "file://" + file.getAbsolutePath(), null)));
        final long[] uploaded = new long[1];
        SendMailParameters.Builder builder = new SendMailParameters.Builder().setTo("bob@example.com").setSubject("Report")
                .setMessageBodyPlain("see the file").setAttachmentsEditor(editor)
                .setProgressListener(new ProgressObserver<AttachmentEvents.AttachmentProgress>() {
                    @Override
                    public void updateProgress(AttachmentEvents.AttachmentProgress progress) {
                        uploaded[0] = progress.getBytesUploaded();
                    }
                });
        mServer.answer("POST /cgi-bin/sentmsg?dataType=script", "[\"AjaxResponse\",\"Error\",{}]");

        assertTrue(send(builder) instanceof CommandStatus.ERROR);

        assertEquals(1, mServer.find("POST /cgi-bin/sentmsg").size());
        // the progress shown reaches the file's size (float sums may round one byte down)
        assertTrue(String.valueOf(uploaded[0]), uploaded[0] >= file.length() - 1);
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
