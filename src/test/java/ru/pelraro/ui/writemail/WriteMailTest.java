package ru.pelraro.ui.writemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import gmail.google.mail.app.R;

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
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.FoldersFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailsListFragment;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailHeaderView;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.DateFormatter;

/**
 * Writing mail as a user does, against the mail service stand-in: the compose screen of a
 * signed-in account is opened by its action, filled and sent; the mail is in the account's Sent
 * folder and the screen closes. The reader's reply button on a loaded message starts from the
 * original (its Reply-To, "Re:" subject), names it to the server and marks it replied. The reader's
 * redirect is addressed in its To row, bounces the original and marks it forwarded.
 */
@RunWith(RobolectricTestRunner.class)
public class WriteMailTest {

    private static final String LOGIN = "user@pelraro.ru";

    private MailService mService;
    private Mailbox mBox;
    private Mailbox.Message mHello;

    @Before
    public void setUp() throws Exception {
        mService = AppLauncher.startMailService(LOGIN + ":secret,carol@pelraro.ru:secret");
        mBox = Mail.mailbox(mService.account(LOGIN));
        mHello = new Mailbox.Message();
        mHello.mid = mHello.id;
        mHello.thread = mHello.id;
        mHello.from = "Ann <ann@pelraro.ru>";
        mHello.to = LOGIN;
        mHello.subject = "Hello";
        mHello.html = "<p>See you</p>";
        mHello.plain = "See you";
        mBox.messages.put(mHello.id, mHello);
        SignedIn.signInOnService(LOGIN, "secret");
    }

    @After
    public void tearDown() {
        mService.stop();
    }

    static NewMailFragment composeFragment(final WriteActivity activity) throws Exception {
        SignedIn.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        return (NewMailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The last message in the account's Sent folder on the stand-in. */
    private Mailbox.Message sent() {
        Mailbox.Message last = null;
        for (Mailbox.Message message : mBox.messages.values()) {
            last = message.folder == Mailbox.SENT ? message : last;
        }
        return last;
    }

    /** Sends the form and waits until its screen closes. */
    private static void send(final WriteActivity activity) throws Exception {
        composeFragment(activity).onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_send));
        SignedIn.waitFor(() -> activity.isFinishing());
    }

    private static WriteActivity newMail(String to) throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        WriteActivity activity = Robolectric.buildActivity(WriteActivity.class,
                WriteActivity.createActionIntent(app.getString(R.string.action_new_mail))).setup().get();
        ((CompoundLetterView) composeFragment(activity).getView().findViewById(R.id.to)).getEditText().setText(to);
        return activity;
    }

    @Test
    public void newMailIsSent() throws Exception {
        // lists pasted whole into To and Cc: a part that is no address is refused
        WriteActivity activity = newMail("bob@example.com, carol@");
        NewMailFragment fragment = composeFragment(activity);
        ((EditText) fragment.getView().findViewById(R.id.subject)).setText("Hello");
        ((EditText) fragment.getView().findViewById(R.id.mailbox_create_new_body)).setText("Body text");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_send));
        assertEquals(activity.getString(R.string.new_mail_field_to_error_single), ShadowToast.getTextOfLatestToast());
        ((CompoundLetterView) fragment.getView().findViewById(R.id.to)).getEditText().setText("bob@example.com, carol@pelraro.ru");
        ((CompoundLetterView) fragment.getView().findViewById(R.id.copy_blind_copy)).getEditText().setText("dan@example.com");

        send(activity);

        assertEquals("bob@example.com, carol@pelraro.ru", sent().to);
        assertEquals("dan@example.com", sent().cc);
        assertEquals("Hello", sent().subject);
        assertTrue(sent().plain, sent().plain.startsWith("Body text"));
    }

    /** An address picked from the address book through the collapsed Cc/Bcc row is sent as a copy once the header expands. */
    @Test
    public void addressPickedIntoTheCollapsedRowIsSentAsCopy() throws Exception {
        WriteActivity activity = newMail("bob@example.com");
        NewMailFragment fragment = composeFragment(activity);
        fragment.onActivityResult(RequestCode.SELECT_ADDRESS_FOR_CC_BCC_FIELD, Activity.RESULT_OK,
                new Intent().putExtra("contact_email", "carol@example.com"));
        ((NewMailHeaderView) fragment.getView().findViewById(R.id.new_mail_header)).setExpanded(true);

        send(activity);
        assertTrue(sent().cc, sent().cc.contains("carol@example.com"));
    }

    /** The reader of Hello, opened from its row on the main screen, once the message is shown. */
    private static MailViewFragment reader() throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        final MailsListFragment list = SignedIn.fragment(main, MailsListFragment.class);
        SignedIn.waitFor(() -> list.getRecyclerView().getChildCount() == 1);
        ((QuickActionsAdapter.QuickActionViewHolder) list.getRecyclerView().findViewHolderForAdapterPosition(0)).contentView.performClick();
        final MailViewFragment view = SignedIn.fragment(SignedIn.started(main), MailViewFragment.class);
        SignedIn.waitFor(() -> view.getState() == MailViewFragment.State.RENDERED);
        return view;
    }

    /** The write screen the reader started, once its form holds the loaded original. */
    private static WriteActivity loaded(MailViewFragment reader) throws Exception {
        final WriteActivity activity = SignedIn.started(reader.getActivity());
        SignedIn.waitFor(() -> ((EditText) composeFragment(activity).getView().findViewById(R.id.subject)).getText().length() > 0);
        return activity;
    }

    @Test
    public void replyToAMessageIsSent() throws Exception {
        MailViewFragment reader = reader();
        reader.getActivity().getWindow().getDecorView().findViewWithTag(reader.getString(R.string.tag_reply_to_sender)).performClick();

        send(loaded(reader));

        assertTrue(sent().to, sent().to.contains("ann@pelraro.ru"));
        assertEquals("Re: Hello", sent().subject);
        assertEquals(mHello.mid, sent().inReplyTo);
        // the original's header line starts below the signature: date, "from", sender
        String header = "\n" + DateFormatter.formatDate(mHello.date * 1000) + " from Ann <ann@pelraro.ru>:\n";
        assertTrue(sent().plain, sent().plain.contains(header));
        assertTrue(mHello.replied);
        assertEquals(1, MailContentProvider.getMailsDao(reader.getActivity())
                .queryRawValue("SELECT is_replied FROM mail_message WHERE _id = ?", mHello.id));
    }

    @Test
    public void redirectIsAddressedAndBounced() throws Exception {
        MailViewFragment reader = reader();
        shadowOf(reader.getActivity()).clickMenuItem(R.id.toolbar_mailview_action_redirect);
        WriteActivity activity = loaded(reader);
        CompoundLetterView to = (CompoundLetterView) composeFragment(activity).getView().findViewById(R.id.to);
        assertTrue(to.getEditText().isEnabled());
        to.getEditText().setText("carol@pelraro.ru");

        send(activity);

        Mailbox.Message bounced = Mail.mailbox(mService.account("carol@pelraro.ru")).messages.values().iterator().next();
        assertEquals("Hello", bounced.subject);
        // the original is marked forwarded
        assertEquals(1, MailContentProvider.getMailsDao(reader.getActivity())
                .queryRawValue("SELECT is_forwarded FROM mail_message WHERE _id = ?", mHello.id));
    }

    /** The mail of the list's first row as it is bound, or null. */
    private static MailItem<?> firstRow(MailsListFragment list) {
        RecyclerView.ViewHolder row = list.getRecyclerView().findViewHolderForAdapterPosition(0);
        return row instanceof BaseMailMessagesAdapter.MailViewHolder ? ((BaseMailMessagesAdapter.MailViewHolder<?, ?>) row).getItem() : null;
    }

    /**
     * A draft opened from the Drafts list is edited and sent: the stand-in sends it and drops the
     * draft; Sent lists it, and the next sync of Drafts (here its reopening) drops it there too.
     */
    @Test
    public void draftOpenedFromDraftsIsSentAndLeavesThem() throws Exception {
        Mailbox.Message draft = new Mailbox.Message();
        draft.thread = draft.id;
        draft.folder = Mailbox.DRAFTS;
        draft.to = "carol@pelraro.ru";
        draft.subject = "Plan";
        draft.plain = "Draft text";
        mBox.messages.put(draft.id, draft);
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        final MailsListFragment list = SignedIn.fragment(main, MailsListFragment.class);
        SignedIn.waitFor(() -> list.getRecyclerView().getChildCount() == 1);
        final FoldersFragment folders = SignedIn.fragment(main, FoldersFragment.class);
        folders.onFolderClick(SignedIn.dataManager().getFolder(null, Mailbox.DRAFTS));
        SignedIn.waitFor(() -> firstRow(list) != null && firstRow(list).getFolderId() == Mailbox.DRAFTS);
        ((QuickActionsAdapter.QuickActionViewHolder) list.getRecyclerView().findViewHolderForAdapterPosition(0)).contentView.performClick();
        final WriteActivity activity = SignedIn.started(main);
        final EditText body = (EditText) composeFragment(activity).getView().findViewById(R.id.mailbox_create_new_body);
        SignedIn.waitFor(() -> body.getText().length() > 0);
        body.setText("Edited text");

        send(activity);

        assertTrue(sent().plain, sent().plain.startsWith("Edited text"));
        assertFalse(mBox.messages.containsKey(draft.id));
        folders.onFolderClick(SignedIn.dataManager().getFolder(null, Mailbox.SENT));
        SignedIn.waitFor(() -> firstRow(list) != null && firstRow(list).getFolderId() == Mailbox.SENT && "Plan".equals(firstRow(list).getSubject()));
        folders.onFolderClick(SignedIn.dataManager().getFolder(null, Mailbox.DRAFTS));
        SignedIn.waitFor(() -> MailContentProvider.getMailsDao(main).queryRawValue("SELECT COUNT(*) FROM mail_message WHERE mFolder = ?",
                String.valueOf(Mailbox.DRAFTS)) == 0 && list.getRecyclerView().getChildCount() == 0);
    }

    @Test
    public void sendingWithAttachmentsShowsTheUploadedPercentage() throws Exception {
        // the stand-in holds the upload's answer, so the sending progress stays on screen
        final CountDownLatch held = new CountDownLatch(1);
        mService.on("/cgi-bin/sentmsg", call -> {
            held.await();
            return mailservice.Answer.status(500);
        });
        File file = File.createTempFile("notes", ".txt");
        Files.write(file.toPath(), "notes".getBytes("UTF-8"));
        final SharingActivity activity = Robolectric.buildActivity(SharingActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_EMAIL, new String[] {"bob@example.com"})
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))).setup().get();
        composeFragment(activity).onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_send));
        try {
            // a max of 100 and the percentage uploaded
            SignedIn.waitFor(() -> {
                Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("send_progress_dialog");
                View window = dialog == null ? null : ((DialogFragment) dialog).getDialog().getWindow().getDecorView();
                return window != null && SignedIn.findText(window, "100%") != null && SignedIn.findText(window, "100/100") != null;
            });
        } finally {
            held.countDown();
        }
    }
}
