package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import gmail.google.mail.app.R;
import gmail.google.mail.app.launch.AppLauncher;
import mailservice.Mail;
import mailservice.Mailbox;
import mailservice.MailService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.pelraro.mailapp.FoldersSettingsActivity;
import ru.pelraro.mailbox.content.FolderAccess;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.SlideStackActivity;

/**
 * J12: the folders screen of an account adds, renames and deletes folders on the server (the mail
 * service stand-in, signed in with its session) through its dialogs, and shows the folder list the
 * server gives afterwards; the main screen's folder list cleans the trash and opens a password folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoldersSettingsTest {

    private static final String LOGIN = "user@pelraro.ru";
    private MailService mService;
    private Mailbox mBox;

    @Before
    public void setUp() throws Exception {
        mService = AppLauncher.startMailService(LOGIN + ":secret");
        mBox = Mail.mailbox(mService.account(LOGIN));
        mBox.addFolder("Work", null);
        SignedIn.signInOnService(LOGIN, "secret");
    }

    @After
    public void tearDown() {
        mService.stop();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.add(item instanceof MailBoxFolder ? ((MailBoxFolder) item).getName() : null);
        }
        return names;
    }

    private static void confirm(FragmentActivity activity, String tag, String text) throws Exception {
        SignedIn.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (text != null) {
            ((EditText) dialog.getDialog().findViewById(R.id.text)).setText(text);
        }
        dialog.getDialog().findViewById(android.R.id.button1).performClick();
    }

    private String serverFolders() {
        List<String> names = new ArrayList<String>();
        for (Mailbox.Folder folder : mBox.folders.values()) {
            names.add(folder.name);
        }
        return names.toString();
    }

    @Test
    public void addRenameDeleteFolder() throws Exception {
        // the screen reads the stored folders once: those that the sync after the sign-in stores
        SignedIn.waitFor(() -> !MailContentProvider.getFoldersDao(RuntimeEnvironment.getApplication()).queryForEq("name", "Work").isEmpty());
        FoldersSettingsActivity activity = Robolectric.buildActivity(FoldersSettingsActivity.class,
                new Intent().putExtra("account_login", LOGIN)).setup().get();
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("folders_settings_fragment").getView()
                .findViewById(R.id.listView);
        SignedIn.waitFor(() -> names(list).contains("Work"));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.toolbar_action_add_folder, 0);
        confirm(activity, "create_folder_dialog_name", "Travel");
        SignedIn.waitFor(() -> names(list).contains("Travel"));
        assertTrue(serverFolders(), serverFolders().endsWith("Work, Travel]"));

        list.getAdapter().getView(names(list).indexOf("Travel"), null, list).findViewById(R.id.edit).performClick();
        confirm(activity, "FolderNameDialog", "Trips");
        SignedIn.waitFor(() -> names(list).contains("Trips"));
        assertTrue(serverFolders(), serverFolders().endsWith("Work, Trips]"));

        list.getAdapter().getView(names(list).indexOf("Trips"), null, list).findViewById(R.id.delete).performClick();
        confirm(activity, "FolderNameDialog", null);
        SignedIn.waitFor(() -> !names(list).contains("Trips"));
        assertTrue(serverFolders(), serverFolders().endsWith("Work]"));
    }

    /**
     * The main screen's folder list: the trash's clean button (FoldersFragment's clean dialog)
     * empties it on the server and locally; a tapped password folder (the folder password dialog,
     * FolderLoginProgressDialog) opens once the server takes its password.
     */
    @Test
    public void cleanTrashAndOpenProtectedFolder() throws Exception {
        Mailbox.Message trashed = new Mailbox.Message();
        trashed.folder = Mailbox.TRASH;
        trashed.thread = trashed.id;
        mBox.messages.put(trashed.id, trashed);
        long secretId = mBox.addFolder("Secret", "secret1").id;
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        ListView rows = (ListView) main.findViewById(R.id.folder_list);
        SignedIn.waitFor(() -> rows.getAdapter().getView(names(rows).indexOf("Trash"), null, rows)
                .findViewById(R.id.button_clean).getVisibility() == View.VISIBLE);
        rows.getAdapter().getView(names(rows).indexOf("Trash"), null, rows).findViewById(R.id.button_clean).performClick();
        confirm(main, "CleanConfirmDialog", null);
        SignedIn.waitFor(() -> !mBox.messages.containsKey(trashed.id));
        SignedIn.waitFor(() -> MailContentProvider.getMailsDao(main).queryForEq("mFolder", MailBoxFolder.FOLDER_ID_TRASH).isEmpty());

        CommonDataManager dataManager = CommonDataManager.from(RuntimeEnvironment.getApplication());
        MailBoxFolder secret = dataManager.getFolder(null, secretId);
        assertFalse(FolderAccess.isAccessible(dataManager.getMailboxContext(), secret));
        int row = names(rows).indexOf("Secret");
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        confirm(main, "FolderPassword", "secret1");
        SignedIn.waitFor(() -> FolderAccess.isAccessible(dataManager.getMailboxContext(), secret));
    }

    /** A folder given a password at the service after the app read the folders: opening it asks for the password. */
    @Test
    public void aFolderProtectedSinceTheFolderListAsksForItsPassword() throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        ListView rows = (ListView) main.findViewById(R.id.folder_list);
        SignedIn.waitFor(() -> names(rows).contains("Work"));
        Mailbox.Folder work = mBox.folders.values().stream().filter(folder -> "Work".equals(folder.name)).findFirst().get();
        work.password = "secret1";
        int row = names(rows).indexOf("Work");
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        confirm(main, "FolderPassword", "secret1");
        CommonDataManager dataManager = CommonDataManager.from(RuntimeEnvironment.getApplication());
        SignedIn.waitFor(() -> FolderAccess.isAccessible(dataManager.getMailboxContext(), dataManager.getFolder(null, work.id)));
    }
}
