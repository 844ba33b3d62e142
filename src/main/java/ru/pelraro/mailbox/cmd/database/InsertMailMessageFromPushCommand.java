/*
 * Turns a new-mail push into a stored MailMessage and keeps the folder and thread counters in step
 * with it. request converts the push, creates the message unless a row with the same account and
 * id already exists, and raises the folder's unread count only for a new message. For a message
 * that has a thread id it finds or creates the thread's representation in the push's folder,
 * raises the thread and representation message counts in the cases updateThread allows, and then
 * makes the message the representation's last message and marks it unread. The response carries
 * the message and a count of 1.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.parsers.NewMailPushConverter;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.util.push.NewMailPush;

public class InsertMailMessageFromPushCommand extends AbstractDaoCommand<NewMailPush, MailMessage, Integer> {

    public InsertMailMessageFromPushCommand(Context context, NewMailPush newMailPush) {
        super(context, MailMessage.class, newMailPush);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> daoDelegate) throws SQLException {
        final NewMailPush params = getParams();
        final MailMessage mms = new NewMailPushConverter(getContext()).convert(params);

        // A repeated push for the same account and message id creates no second row and does not
        // raise the unread counts again.
        final boolean alreadyStored = isAlreadyStored(daoDelegate, mms);
        if (!alreadyStored) {
            daoDelegate.create(mms);
        }

        final Dao<MailThreadRepresentation, Object> repDao = getDao(MailThreadRepresentation.class);
        MailThreadRepresentation threadRepresentation = findRepresentation(repDao, mms);
        // Records whether the representation existed before this push; updateThread uses this to
        // decide whether to count the message.
        final boolean threadsUpdated = threadRepresentation != null;

        if (!alreadyStored) {
            incrementFolderUnread(getDao(MailBoxFolder.class), mms.getFolderId(), mms.getAccountName());
        }

        // Messages without a thread id skip all thread and representation work.
        if (mms.getMailThreadId() != null) {
            if (!threadsUpdated) {
                // A new representation starts with a message count of 0, so updateThread brings it
                // to 1 for the first message.
                threadRepresentation = createThreadRepresentation(repDao, mms);
            }

            // updateThread has to run before updateRepresentation, because it reads the current
            // last message id, which updateRepresentation then replaces with this message.
            updateThread(repDao, mms, alreadyStored, threadsUpdated);
            updateRepresentation(repDao, threadRepresentation, mms);
        }

        return new AsyncDbHandler.CommonResponse<>(mms, 1);
    }

    /**
     * Leaves everything as it is when the folder is missing; otherwise the unread count goes up by
     * one, for example from 4 to 5.
     */
    private void incrementFolderUnread(Dao<MailBoxFolder, Object> dao, long folderId, String account) throws SQLException {
        final MailBoxFolder folder = findFolder(dao, folderId, account);
        if (folder != null) {
            int current = folder.getUnreadMessagesCount();
            folder.setUnreadMessagesCount(current + 1);
            dao.update(folder);
        }
    }

    private void updateThread(Dao<MailThreadRepresentation, Object> repDao, MailMessage mms, boolean alreadyStored, boolean threadsUpdated) throws SQLException {
        final MailThreadRepresentation threadRepresentation = findRepresentation(repDao, mms);
        final String lastMessageId = threadRepresentation.getLastMessageId();
        // Counts go up only for a new message, and when the representation already existed only if
        // its last message is some other message; for example a new message in a freshly created
        // representation takes both counts from 0 to 1.
        if (!alreadyStored && (!threadsUpdated || !lastMessageId.equals(mms.getId()))) {
            incrementThreadMessages(mms);
            incrementThreadMessagesCount(repDao, mms);
        }
    }

    private boolean isAlreadyStored(Dao<MailMessage, Integer> daoDelegate, MailMessage mms) throws SQLException {
        QueryBuilder<MailMessage, Integer> queryBuilder = daoDelegate.queryBuilder();
        queryBuilder.where().eq("account", mms.getAccountName())
                .and().eq("_id", mms.getId());
        return queryBuilder.queryForFirst() != null;
    }

    /**
     * Reuses the MailThread with this thread id and account, or creates one with a message count
     * of 0 and the message's priority; the new representation links it to the message's folder and
     * starts unread with a count of 0.
     */
    private MailThreadRepresentation createThreadRepresentation(Dao<MailThreadRepresentation, Object> repDao, MailMessage mms) throws SQLException {
        MailThread thread = findThread(mms.getMailThreadId(), mms.getAccountName());
        if (thread == null) {
            thread = new MailThread();
            thread.setAccountName(mms.getAccountName());
            thread.setMessagesCount(0);
            thread.setPriority(mms.getPriority());
            thread.setId(mms.getMailThreadId());
            getDao(MailThread.class).createOrUpdate(thread);
        }

        MailThreadRepresentation threadRepresentation = new MailThreadRepresentation();
        threadRepresentation.setMailThread(thread);
        threadRepresentation.setFolderId(mms.getFolderId());
        threadRepresentation.setMessagesCount(0);
        threadRepresentation.setUnread(true);
        repDao.createOrUpdate(threadRepresentation);
        // refresh reloads the thread's fields from its stored row after the representation is
        // saved.
        getDao(MailThread.class).refresh(thread);
        return threadRepresentation;
    }

    private void incrementThreadMessagesCount(Dao<MailThreadRepresentation, Object> repDao, MailMessage mailMessage) throws SQLException {
        MailThreadRepresentation rep = findRepresentation(repDao, mailMessage);
        rep.setMessagesCount(rep.getMessagesCount() + 1);
        repDao.update(rep);
    }

    private void incrementThreadMessages(MailMessage mailMessage) throws SQLException {
        MailThread thread = findThread(mailMessage.getMailThreadId(), mailMessage.getAccountName());
        // findThread returns a thread here because updateThread only calls this after
        // findRepresentation has found a representation, which in turn required the thread.
        thread.setMessagesCount(thread.getMessagesCount() + 1);
        getDao(MailThread.class).update(thread);
    }

    private AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> updateRepresentation(Dao<MailThreadRepresentation, Object> repDao, MailThreadRepresentation threadRepresentation, MailMessage mms) throws SQLException {
        threadRepresentation.setLastMessage(mms);
        threadRepresentation.setUnread(true);
        int changedLines = repDao.update(threadRepresentation);
        return new AsyncDbHandler.CommonResponse<>(changedLines);
    }

    private MailThreadRepresentation findRepresentation(Dao<MailThreadRepresentation, Object> repDao, MailMessage mms) throws SQLException {
        MailThreadRepresentation rep = null;
        if (mms.getMailThreadId() != null) {
            final MailThread thread = findThread(mms.getMailThreadId(), mms.getAccountName());
            if (thread != null) {
                QueryBuilder<MailThreadRepresentation, Object> qb = repDao.queryBuilder();
                // The folder comes from the push rather than the converted message, while
                // createThreadRepresentation stores mms.getFolderId(), so the two must agree for a
                // newly created representation to be found again.
                qb.where().eq("folder_id", getParams().getFolderId())
                        .and().eq("mail_thread", thread.getGeneratedId());
                rep = (MailThreadRepresentation) qb.queryForFirst();
            }
        }
        return rep;
    }

    private MailBoxFolder findFolder(Dao<MailBoxFolder, Object> daoDelegate, long folderId, String account) throws SQLException {
        QueryBuilder<MailBoxFolder, Object> qb = daoDelegate.queryBuilder();
        qb.where().eq("_id", folderId).and().eq("account", account);
        return (MailBoxFolder) qb.queryForFirst();
    }

    private MailThread findThread(String mailThreadId, String account) throws SQLException {
        QueryBuilder<MailThread, Object> queryBuilder = getDao(MailThread.class).queryBuilder();
        queryBuilder.where().eq("_id", mailThreadId).and().eq("account", account);
        return (MailThread) queryBuilder.queryForFirst();
    }
}
