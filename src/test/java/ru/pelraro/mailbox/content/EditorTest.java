package ru.pelraro.mailbox.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mailbox.cmd.UndoListener;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.sync.OfflineSyncTaskService;

/**
 * J7: acting on messages as the list's edit mode and the reader do it, through the editor the
 * EditorFactory gives: the change lands in the database at once and can be undone; the sync it
 * asks for sends what stays to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private LocalMailServer mServer;
    private CommonDataManager mDataManager;
    private Dao<MailMessage, Integer> mMails;

    @Before
    public void setUp() throws Exception {
        mServer = new LocalMailServer();
        mDataManager = mServer.signIn();
        PreferenceManager.getDefaultSharedPreferences(mServer.app).edit().putLong("prefs_key_undo_delay", 0).commit();
        mMails = MailContentProvider.getMailsDao(mServer.app);
        for (String id : new String[]{"m1", "m2"}) {
            MailMessage mail = new MailMessage();
            mail.setId(id);
            mail.setAccountName(LocalMailServer.LOGIN);
            mail.setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
            mail.setUnread(true);
            mMails.create(mail);
        }
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * The stored flagged mark, folder and pending changes of a message, as the database has them.
     */
    private String row(String id) throws Exception {
        return Arrays.toString(mMails.queryRaw("SELECT is_flagged, mFolder, changes FROM mail_message WHERE _id = ?", id)
                .getFirstResult());
    }

    @Test
    public void changeIsUndoneOrSentToTheServer() throws Exception {
        final AtomicReference<Undoable> undo = new AtomicReference<Undoable>();
        EditorFactory factory = new EditorFactory.MailsEditorFactory(new String[]{"m1", "m2"}, new long[]{0L});
        factory.edit(mDataManager).withUndoListener(new UndoListener() {
            @Override
            public void onUndoAvailable(Undoable command, String undoMessage) {
                undo.set(command);
            }

            @Override
            public void onFinished() {
            }
        }).flag();
        LocalMailServer.waitFor(() -> undo.get() != null);
        assertEquals("[1, 0, 2]", row("m1"));
        undo.get().undo();
        LocalMailServer.waitFor(() -> row("m1").equals("[0, 0, 0]"));

        factory.edit(mDataManager).move(7L);
        LocalMailServer.waitFor(() -> row("m2").equals("[0, 7, 16]"));

        runSyncTask();
        LocalMailServer.waitFor(() -> row("m2").equals("[0, 7, 0]"));
        assertEquals(1, mServer.requests("POST /cgi-bin/movemsg").size());
        String move = mServer.requests("POST /cgi-bin/movemsg").get(0);
        assertTrue(move, move.contains("folder=7") && move.contains("id=m1&id=m2"));
        assertTrue(mServer.requests("POST /api/v1/messages/marks").isEmpty());
    }

    /**
     * The sync task the editor's change asked for, as the system starts it.
     */
    private void runSyncTask() throws Exception {
        SignedIn.runStarted(OfflineSyncTaskService.class.getName());
    }

    /**
     * A thread edited from the thread list (ThreadEditorFactory) moves with its messages, and the
     * sync sends the thread move.
     */
    @Test
    public void threadMoveIsSentAsThreadMove() throws Exception {
        MailThread thread = new MailThread();
        thread.setId("t1");
        thread.setAccountName(LocalMailServer.LOGIN);
        thread.setMessagesCount(1);
        MailContentProvider.getDao(mServer.app, MailThread.class).create(thread);
        MailThreadRepresentation representation = new MailThreadRepresentation();
        representation.setMailThread(thread);
        representation.setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
        representation.setMessagesCount(1);
        representation.setLastMessageId("m1");
        MailContentProvider.getThreadRepresentationDao(mServer.app).create(representation);
        mMails.executeRaw("UPDATE mail_message SET mail_thread_id = 't1' WHERE _id = 'm1'");

        new EditorFactory.ThreadEditorFactory(new String[]{"t1"}).edit(mDataManager).move(7L);
        LocalMailServer.waitFor(() -> row("m1").equals("[0, 7, 0]"));
        runSyncTask();
        LocalMailServer.waitFor(() -> !mServer.requests("POST /api/v1/m/threads/move").isEmpty());
        String move = mServer.requests("POST /api/v1/m/threads/move").get(0);
        assertTrue(move, move.contains("folder=7") && move.contains("\"t1\""));
        assertTrue(mServer.requests("POST /cgi-bin/movemsg").isEmpty());
    }
}
