package ru.pelraro.ui.writemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import gmail.google.mail.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import gmail.google.mail.app.launch.AppLauncher;
import mailservice.Mail;
import mailservice.MailService;
import mailservice.Mailbox;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.SendToSelfFragment;
import ru.pelraro.mailbox.content.SignedIn;

/**
 * Content another app shares into the app: the compose screen opens filled from the share
 * (recipients, subject, text, the shared file attached) and sends it; "to myself" addresses the
 * mail to the account and shows its screen once sending starts. A mailto share fills the
 * form's addresses, subject and text, several streams are all attached, and a stream that cannot be
 * attached is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest {

    private static final String LOGIN = "user@pelraro.ru";

    private MailApplication mApp;
    private MailService mService;

    @Before
    public void setUp() throws Exception {
        mApp = (MailApplication) RuntimeEnvironment.getApplication();
        mService = AppLauncher.startMailService(LOGIN + ":secret,bob@pelraro.ru:secret");
        SignedIn.signInOnService(LOGIN, "secret");
    }

    @After
    public void tearDown() {
        mService.stop();
    }

    /** The message of the account's folder on the stand-in (there is one). */
    private Mailbox.Message message(String login, long folder) {
        for (Mailbox.Message message : Mail.mailbox(mService.account(login)).messages.values()) {
            if (message.folder == folder) {
                return message;
            }
        }
        return null;
    }

    private static Uri sharedFile(String text) throws Exception {
        File file = File.createTempFile("shared", ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return Uri.fromFile(file);
    }

    private void sendFrom(final WriteActivity activity) throws Exception {
        NewMailFragment fragment = WriteMailTest.composeFragment(activity);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_send));
        SignedIn.waitFor(() -> activity.isFinishing());
    }

    @Test
    public void sharedFileIsSentFromTheFilledForm() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"bob@pelraro.ru"})
                .putExtra(Intent.EXTRA_SUBJECT, "Shared")
                .putExtra(Intent.EXTRA_TEXT, "have a look")
                .putExtra(Intent.EXTRA_STREAM, sharedFile("shared body"));
        sendFrom(Robolectric.buildActivity(SharingActivity.class, share).setup().get());

        Mailbox.Message received = message("bob@pelraro.ru", Mailbox.INBOX);
        assertEquals("Shared", received.subject);
        assertTrue(received.plain, received.plain.startsWith("have a look"));
        // the file went into the mail's bundle on the server before the mail was sent under the same id
        assertEquals(1, received.attachments.size());
        assertEquals("shared body", new String(received.attachments.get(0).bytes, "UTF-8"));
    }

    @Test
    public void mailToMyselfGoesToTheAccount() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "remember");
        MailToMySelfActivity activity = Robolectric.buildActivity(MailToMySelfActivity.class, share).setup().get();
        assertTrue(WriteMailTest.composeFragment(activity) instanceof SendToSelfFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.write_message_container).getVisibility());

        sendFrom(activity);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.write_message_container).getVisibility());
        assertEquals("Note to myself", message(LOGIN, Mailbox.INBOX).subject);
    }

    /** The form of the compose screen that a share opens. */
    private static View form(Intent share) throws Exception {
        return WriteMailTest.composeFragment(Robolectric.buildActivity(SharingActivity.class, share).setup().get()).getView();
    }

    private static String text(View form, int id) {
        View field = form.findViewById(id);
        return field instanceof CompoundLetterView ? ((CompoundLetterView) field).getRecipientsText() : ((EditText) field).getText().toString();
    }

    @Test
    public void mailtoAndStreamsFillTheFormAndAStreamThatCannotBeAttachedIsReported() throws Exception {
        View form = form(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:a@x.ru,b@y.ru?subject=Hi&body=Text&cc=c@z.ru")));
        assertEquals("a@x.ru, b@y.ru", text(form, R.id.to));
        assertEquals("c@z.ru", text(form, R.id.copy));
        assertEquals("Hi", text(form, R.id.subject));
        assertTrue(text(form, R.id.mailbox_create_new_body).startsWith("Text\n"));

        ArrayList<Uri> streams = new ArrayList<Uri>(Arrays.asList(sharedFile("one"), sharedFile("two")));
        View attached = form(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        SignedIn.waitFor(() -> ((RecyclerView) attached.findViewById(R.id.attachments_list)).getAdapter().getItemCount() == 2);
        assertTrue(SignedIn.findText(attached, new File(streams.get(1).getPath()).getName()) != null);

        form(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("http://example.com/a.txt")));
        assertEquals(mApp.getString(R.string.error_adding_attach), ShadowToast.getTextOfLatestToast());
    }
}
