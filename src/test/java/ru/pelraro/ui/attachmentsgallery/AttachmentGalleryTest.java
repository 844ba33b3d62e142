package ru.pelraro.ui.attachmentsgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;

import gmail.google.mail.app.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.ui.writemail.LocalMailServer;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.SignedIn;

/**
 * An attachment of a mail opened in the attachments gallery: the page downloads it from the mail
 * server with the account's session, "save" copies it into the attachments folder and "share"
 * hands the file to other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentGalleryTest {

    private MailApplication mApp;
    private LocalMailServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = (MailApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        mServer = new LocalMailServer(mApp);
        LocalMailServer.signIn(mApp);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void attachmentIsLoadedSavedAndShared() throws Exception {
        mServer.answer("GET /notes.txt", "attached notes");
        Attach attach = new Attach();
        attach.setPartId("1;2");
        attach.setAttachName("notes.txt");
        attach.setAttachBodyLength(14);
        attach.setAttachContentType("text/plain");
        attach.setDownloadLink("http://" + mServer.getHost() + "/notes.txt?id=1;2&mode=attachment");
        ArrayList<AttachPagerAdapter.AttachHolder> holders = new ArrayList<AttachPagerAdapter.AttachHolder>();
        holders.add(new AttachPagerAdapter.AttachHolder(attach, null, true));
        Intent intent = new Intent(mApp, AttachmentGalleryActivity.class)
                .putExtra(AttachmentGalleryActivity.EXTRA_VISIBLE_ATTACHMENTS, holders)
                .putExtra(AttachmentGalleryActivity.EXTRA_MAIL_ID, "1001")
                .putExtra(AttachmentGalleryActivity.EXTRA_FROM, "bob@example.com")
                .putExtra(AttachmentGalleryActivity.EXTRA_ATTACHMENTS_COUNT, 1);
        AttachmentGalleryActivity activity = Robolectric.buildActivity(AttachmentGalleryActivity.class, intent).setup().get();
        final AttachFragment page = (AttachFragment) findPage(activity);
        SignedIn.waitFor(() -> page.hasFile());
        String download = mServer.find("GET /notes.txt").get(0);
        assertTrue(download, download.contains("notype=1") && download.contains("| Mpop=mpop-session |"));

        page.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_save_attach));
        final File saved = new File(AttachmentHelper.getDefaultAttachDirectory(), "notes.txt");
        SignedIn.waitFor(() -> saved.length() == 14);
        assertEquals("attached notes", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        page.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_share));
        LocalMailServer.idle();
        Intent shared = shadowOf(activity).getNextStartedActivity();
        Intent send = Intent.ACTION_CHOOSER.equals(shared.getAction())
                ? (Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT) : shared;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(String.valueOf(send.getExtras()), send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    private static Fragment findPage(AttachmentGalleryActivity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof AttachFragment) {
                    return fragment;
                }
            }
            LocalMailServer.idle();
        }
        throw new AssertionError("no attachment page");
    }
}
