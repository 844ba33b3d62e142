package ru.pelraro.ui.writemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.j256.ormlite.dao.Dao;

import gmail.google.mail.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailHeaderView;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.RequestCode;

/**
 * Writing mail as a user does: the compose screen of a signed-in account is opened by its action,
 * filled and sent; the mail reaches the mail server's send endpoint and the screen closes. A reply
 * screen starts from the loaded original (its Reply-To, "Re:" subject), names it to the server and
 * marks it replied. A redirect is addressed in its To row and bounces the original.
 */
@RunWith(RobolectricTestRunner.class)
public class WriteMailTest {

    private LocalMailServer mServer;

    @Before
    public void setUp() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        mServer = new LocalMailServer(app);
        LocalMailServer.signIn(app);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    static NewMailFragment composeFragment(final WriteActivity activity) throws Exception {
        SignedIn.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        return (NewMailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void newMailIsSent() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        Intent intent = WriteActivity.createActionIntent(app.getString(R.string.action_new_mail));
        final WriteActivity activity = Robolectric.buildActivity(WriteActivity.class, intent).setup().get();
        NewMailFragment fragment = composeFragment(activity);
        ((CompoundLetterView) fragment.getView().findViewById(R.id.to)).getEditText().setText("bob@example.com");
        ((EditText) fragment.getView().findViewById(R.id.subject)).setText("Hello");
        ((EditText) fragment.getView().findViewById(R.id.mailbox_create_new_body)).setText("Body text");

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_send));
        SignedIn.waitFor(() -> activity.isFinishing());

        assertTrue(mServer.requests.toString(), activity.isFinishing());
        String sent = mServer.find("POST /cgi-bin/sentmsg?ajaxmode=1").get(0);
        assertTrue(sent, sent.contains("To=bob%40example.com") && sent.contains("Subject=Hello")
                && sent.contains("Body=Body+text") && sent.contains("| Mpop=mpop-session |"));
    }

    /** An address picked from the address book through the collapsed Cc/Bcc row is sent as a copy once the header expands. */
    @Test
    public void addressPickedIntoTheCollapsedRowIsSentAsCopy() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        final WriteActivity activity = Robolectric.buildActivity(WriteActivity.class,
                WriteActivity.createActionIntent(app.getString(R.string.action_new_mail))).setup().get();
        NewMailFragment fragment = composeFragment(activity);
        ((CompoundLetterView) fragment.getView().findViewById(R.id.to)).getEditText().setText("bob@example.com");
        fragment.onActivityResult(RequestCode.SELECT_ADDRESS_FOR_CC_BCC_FIELD, Activity.RESULT_OK,
                new Intent().putExtra("contact_email", "carol@example.com"));
        ((NewMailHeaderView) fragment.getView().findViewById(R.id.new_mail_header)).setExpanded(true);

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_send));
        SignedIn.waitFor(() -> activity.isFinishing());
        String sent = mServer.find("POST /cgi-bin/sentmsg?ajaxmode=1").get(0);
        assertTrue(sent, sent.contains("CC=carol%40example.com"));
    }

    @Test
    public void replyToAMessageIsSent() throws Exception {
        mServer.answer("GET /cgi-bin/readmsg", "[\"AjaxResponse\",\"OK\",[{\"Id\":\"15000000000000002\",\"Subject\":\"Hello\","
                + "\"From\":\"Ann <ann@pelraro.ru>\",\"ReplyTo\":\"Ann <ann@pelraro.ru>\",\"To\":\"user@pelraro.ru\",\"Date\":1500000000,\"let_body_converted\":\"<p>See you</p>\","
                + "\"let_body_re_plain\":\"See you\"}]]");
        MailMessage original = new MailMessage();
        original.setId("15000000000000002");
        original.setAccountName(LocalMailServer.LOGIN);
        original.setFolderId(0);
        original.setSubject("Hello");
        original.setFrom("Ann <ann@pelraro.ru>");
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        Dao<MailMessage, String> dao = MailContentProvider.getDao(app, MailMessage.class);
        dao.create(original);
        Intent intent = WriteActivity.createActionIntent(app.getString(R.string.action_reply))
                .putExtra("extra_new_mail_params", (android.os.Parcelable) new NewMailParameters.Builder()
                        .setHeaderInfo(new MailViewFragment.MailMessageHeaderInfo(original)).build());
        final WriteActivity activity = Robolectric.buildActivity(ReplyActivity.class, intent).setup().get();
        final NewMailFragment fragment = composeFragment(activity);
        SignedIn.waitFor(() -> ((EditText) fragment.getView().findViewById(R.id.subject)).getText().length() > 0);

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_send));
        SignedIn.waitFor(() -> activity.isFinishing());

        String sent = mServer.find("POST /cgi-bin/sentmsg?ajaxmode=1").get(0);
        assertTrue(sent, sent.contains("re_msg=15000000000000002") && sent.contains("ann%40pelraro.ru")
                && sent.contains("Subject=Re%3A+Hello"));
        assertEquals(1, dao.queryRawValue("SELECT is_replied FROM mail_message WHERE _id = ?", "15000000000000002"));
    }

    @Test
    public void redirectIsAddressedAndBounced() throws Exception {
        mServer.answer("GET /cgi-bin/readmsg", "[\"AjaxResponse\",\"OK\",[{\"Id\":\"15000000000000002\",\"Subject\":\"Hello\","
                + "\"From\":\"Ann <ann@pelraro.ru>\",\"Date\":1500000000,\"let_body_converted\":\"<p>See you</p>\"}]]");
        mServer.answer("POST /cgi-bin/bouncemsg", "[\"AjaxResponse\",\"OK\",[{\"status\":\"SEND\"}]]");
        MailMessage original = new MailMessage();
        original.setId("15000000000000002");
        original.setAccountName(LocalMailServer.LOGIN);
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        MailContentProvider.getDao(app, MailMessage.class).create(original);
        Intent intent = WriteActivity.createActionIntent(app.getString(R.string.action_redirect))
                .putExtra("extra_new_mail_params", (android.os.Parcelable) new NewMailParameters.Builder()
                        .setHeaderInfo(new MailViewFragment.MailMessageHeaderInfo(original)).build());
        final WriteActivity activity = Robolectric.buildActivity(RedirectActivity.class, intent).setup().get();
        CompoundLetterView to = (CompoundLetterView) composeFragment(activity).getView().findViewById(R.id.to);
        // the form holds the original once it is loaded
        SignedIn.waitFor(() -> ((EditText) composeFragment(activity).getView().findViewById(R.id.subject)).getText().length() > 0);
        assertTrue(to.getEditText().isEnabled());
        to.getEditText().setText("carol@example.com");

        composeFragment(activity).onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_send));
        SignedIn.waitFor(() -> activity.isFinishing());

        String bounce = mServer.find("POST /cgi-bin/bouncemsg").get(0);
        assertTrue(bounce, bounce.contains("id=15000000000000002") && bounce.contains("RedirectTo=carol%40example.com"));
        // the original is marked forwarded
        assertEquals(1, MailContentProvider.getMailsDao(app).queryRawValue("SELECT is_forwarded FROM mail_message WHERE _id = ?", "15000000000000002"));
    }

    /** A TextView of the view tree with the given text, or null. */
    static android.widget.TextView findText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return (android.widget.TextView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.widget.TextView found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void sendingWithAttachmentsShowsTheUploadedPercentage() {
        // the compose's sending progress: a max of 100 and the percentage uploaded
        android.support.v4.app.FragmentActivity activity = Robolectric.buildActivity(
                android.support.v4.app.FragmentActivity.class).setup().get();
        ru.pelraro.ctrl.dialogs.ProgressDialogFragment dialog = new ru.pelraro.ctrl.dialogs.ProgressDialogFragment();
        dialog.setArguments(ru.pelraro.ctrl.dialogs.ProgressDialogFragment.createArgumentsWithMax("Sending", 100));
        activity.getSupportFragmentManager().beginTransaction().add(dialog, "progress").commitNow();
        dialog.setProgress(40);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        android.view.View window = dialog.getDialog().getWindow().getDecorView();
        assertTrue(findText(window, "40%") != null && findText(window, "40/100") != null);
    }
}
