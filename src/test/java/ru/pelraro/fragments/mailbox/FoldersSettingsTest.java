package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.pelraro.mailapp.FoldersSettingsActivity;
import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.FolderAccess;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.LocalMailServer;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * J12: the folders screen of an account adds, renames and deletes folders on the server through
 * its dialogs, and shows the folder list the server gives afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoldersSettingsTest {

    private LocalMailServer mServer;
    private FoldersSettingsActivity mActivity;
    private FoldersSettingsFragment mFragment;

    @Before
    public void setUp() throws Exception {
        mServer = new LocalMailServer();
        mServer.signIn();
        mActivity = Robolectric.buildActivity(FoldersSettingsActivity.class,
                new Intent().putExtra("account_login", LocalMailServer.LOGIN)).setup().get();
        mFragment = (FoldersSettingsFragment) mActivity.getSupportFragmentManager().findFragmentByTag("folders_settings_fragment");
        LocalMailServer.waitFor(() -> names().contains("Work"));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private List<String> names() {
        ListView list = (ListView) mFragment.getView().findViewById(R.id.listView);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((MailBoxFolder) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private void confirm(String tag, String text) throws Exception {
        LocalMailServer.waitFor(() -> mActivity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
        if (text != null) {
            ((EditText) dialog.getDialog().findViewById(R.id.text)).setText(text);
        }
        dialog.getDialog().findViewById(android.R.id.button1).performClick();
    }

    private void setServerFolders(String folders) {
        mServer.replies.put("/cgi-bin/checknew", "[\"AjaxResponse\",\"OK\",{},0,0,0,0,0," + folders + ",[]]");
    }

    @Test
    public void addRenameDeleteFolder() throws Exception {
        String folders = LocalMailServer.FOLDERS.substring(0, LocalMailServer.FOLDERS.length() - 1);
        setServerFolders(folders + ",[8,\"Travel\",0,0,-1,0,0,0,0]]");
        ((Toolbar) mActivity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.toolbar_action_add_folder, 0);
        confirm("create_folder_dialog_name", "Travel");
        LocalMailServer.waitFor(() -> names().contains("Travel"));
        assertTrue(mServer.requests("POST /api/v1/folders/add").get(0).endsWith("| name=Travel"));

        setServerFolders(folders + ",[8,\"Trips\",0,0,-1,0,0,0,0]]");
        ListView list = (ListView) mFragment.getView().findViewById(R.id.listView);
        int travel = names().indexOf("Travel");
        list.getAdapter().getView(travel, null, list).findViewById(R.id.edit).performClick();
        confirm("FolderNameDialog", "Trips");
        LocalMailServer.waitFor(() -> names().contains("Trips"));
        assertTrue(mServer.requests("POST /api/v1/folders/edit").get(0).endsWith("| id=8&name=Trips"));

        setServerFolders(LocalMailServer.FOLDERS);
        list.getAdapter().getView(names().indexOf("Trips"), null, list).findViewById(R.id.delete).performClick();
        confirm("FolderNameDialog", null);
        LocalMailServer.waitFor(() -> !names().contains("Trips"));
        assertEquals(1, mServer.requests("POST /api/v1/folders/remove").size());
        assertTrue(mServer.requests("POST /api/v1/folders/remove").get(0).endsWith("| id=8"));
    }

    /**
     * Cleaning the trash (FoldersFragment's clean dialog) empties it on the server and locally; a
     * password protected folder (FolderLoginProgressDialog) opens once the server takes its password.
     */
    @Test
    public void cleanTrashAndOpenProtectedFolder() throws Exception {
        CommonDataManager dataManager = mServer.app.getDataManager();
        MailMessage trashed = new MailMessage();
        trashed.setId("t1");
        trashed.setAccountName(LocalMailServer.LOGIN);
        trashed.setFolderId(MailBoxFolder.FOLDER_ID_TRASH);
        MailContentProvider.getMailsDao(mServer.app).create(trashed);
        final List<BaseCommand> done = new ArrayList<BaseCommand>();
        dataManager.cleanFolder(new AccessCallBackHolder(null, null), MailBoxFolder.FOLDER_ID_TRASH, done::add);
        LocalMailServer.waitFor(() -> !done.isEmpty());
        assertEquals(0, MailContentProvider.getMailsDao(mServer.app).queryForEq("mFolder", MailBoxFolder.FOLDER_ID_TRASH).size());
        assertTrue(mServer.requests("POST /cgi-bin/clearfolder").get(0).contains("folder=500002"));

        MailboxContext context = dataManager.getMailboxContext();
        MailBoxFolder secret = dataManager.getFolder(null, 9L);
        assertFalse(FolderAccess.isAccessible(context, secret));
        dataManager.loginInFolder(new AccessCallBackHolder(null, null), context, new FolderLogin(9L, "secret1"), done::add);
        LocalMailServer.waitFor(() -> done.size() == 2);
        assertTrue(mServer.requests("GET /cgi-bin/folderlogin").get(0).contains("password=secret1&folder=9"));
        assertTrue(FolderAccess.isAccessible(context, secret));
    }
}
