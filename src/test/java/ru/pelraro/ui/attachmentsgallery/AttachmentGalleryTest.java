package ru.pelraro.ui.attachmentsgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import gmail.google.mail.app.R;
import gmail.google.mail.app.launch.AppLauncher;

import java.io.File;
import java.nio.file.Files;

import mailservice.Mail;
import mailservice.MailService;
import mailservice.Mailbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailsListFragment;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.ui.SlideStackActivity;

/**
 * An attachment tapped in the reader opens in the attachments gallery: the page downloads it
 * from the mail service stand-in with the account's session, "save" copies it into the
 * attachments folder and "share" hands the file to other apps; the next page is the next
 * attachment, and a file that the service no longer holds closes the gallery (its mail is gone).
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentGalleryTest {

    private static final String LOGIN = "user@pelraro.ru";

    private MailService mService;
    private Mailbox.Message mMail;

    @Before
    public void setUp() throws Exception {
        mService = AppLauncher.startMailService(LOGIN + ":secret");
        AppLauncher.mountStorage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        mMail = new Mailbox.Message();
        mMail.folder = Mailbox.INBOX;
        mMail.from = "Bob <bob@pelraro.ru>";
        mMail.subject = "Notes";
        mMail.thread = mMail.id;
        mMail.attachments.add(new Mailbox.Attachment("notes.txt", "text/plain", "attached notes".getBytes("UTF-8")));
        mMail.attachments.add(new Mailbox.Attachment("table.csv", "text/csv", "a;b\n1;2\n".getBytes("UTF-8")));
        mMail.attachments.add(new Mailbox.Attachment("gone.txt", "text/plain", "gone".getBytes("UTF-8")));
        Mail.mailbox(mService.account(LOGIN)).messages.put(mMail.id, mMail);
        SignedIn.signInOnService(LOGIN, "secret");
    }

    @After
    public void tearDown() throws Exception {
        mService.stop();
    }

    @Test
    public void attachmentTappedInTheReaderIsLoadedSavedAndShared() throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        final MailsListFragment list = SignedIn.fragment(main, MailsListFragment.class);
        SignedIn.waitFor(() -> list.getRecyclerView().getChildCount() == 1);
        ((QuickActionsAdapter.QuickActionViewHolder) list.getRecyclerView().findViewHolderForAdapterPosition(0)).contentView.performClick();
        FragmentActivity reader = SignedIn.started(main);
        final RecyclerView cells = (RecyclerView) SignedIn.fragment(reader, MailViewFragment.class).getView()
                .findViewById(R.id.attachments_gallery);
        SignedIn.waitFor(() -> cells.getChildCount() == 3);
        // the stand-in no longer holds the third file
        mMail.attachments.remove(2);

        cells.getChildAt(0).performClick();
        final AttachmentGalleryActivity gallery = SignedIn.started(reader);
        final AttachFragment page = page(gallery, "notes.txt");
        SignedIn.waitFor(() -> page.hasFile());
        page.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_save_attach));
        final File saved = new File(AttachmentHelper.getDefaultAttachDirectory(), "notes.txt");
        SignedIn.waitFor(() -> saved.length() == 14);
        assertEquals("attached notes", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        page.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_share));
        ShadowLooper.idleMainLooper();
        Intent shared = shadowOf(gallery).getNextStartedActivity();
        Intent send = Intent.ACTION_CHOOSER.equals(shared.getAction())
                ? (Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT) : shared;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(String.valueOf(send.getExtras()), send.getParcelableExtra(Intent.EXTRA_STREAM) != null);

        ViewPager pager = (ViewPager) gallery.findViewById(R.id.attachments_pager);
        pager.setCurrentItem(1);
        final AttachFragment table = page(gallery, "table.csv");
        SignedIn.waitFor(() -> table.hasFile());
        assertEquals("table.csv", ((TextView) table.getView().findViewById(R.id.unknown_file_title)).getText().toString());

        // a part that the service no longer holds: the mail is taken as deleted and the gallery closes
        pager.setCurrentItem(2);
        SignedIn.waitFor(() -> gallery.isFinishing());
        assertTrue(shadowOf(gallery).getResultIntent().getBooleanExtra("mail_deleted", false));
    }

    /** The gallery's page of the named attachment, once it is there. */
    private static AttachFragment page(final AttachmentGalleryActivity gallery, final String name) throws Exception {
        final AttachFragment[] page = new AttachFragment[1];
        SignedIn.waitFor(() -> {
            for (Fragment fragment : gallery.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof AttachFragment && fragment.getView() != null
                        && name.equals(((AttachFragment) fragment).getAttach2().getFullName())) {
                    page[0] = (AttachFragment) fragment;
                }
            }
            return page[0] != null;
        });
        return page[0];
    }
}
