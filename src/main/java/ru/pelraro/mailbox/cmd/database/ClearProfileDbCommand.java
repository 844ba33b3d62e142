/*
 * Removes one account from local storage. request clears the mail data and the profile row,
 * deletes the account's contacts through the content resolver, unregisters the account with
 * SettingsUtil, and clears its attachments folder. It answers with a count of 0. Data goes in
 * dependency order: message ids are read first and drive the attachment and content deletes, then
 * messages and folders go. Thread ids are read next and drive the representation delete, and
 * threads and the profile row go last. Some helpers catch and print their own SQLException, so a
 * failure there lets the later steps still run.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.push.SettingsUtil;

@ExecutionPool(pool = "DATABASE")
public class ClearProfileDbCommand extends AbstractDaoCommand<MailboxProfile, MailboxProfile, String> {

    public ClearProfileDbCommand(Context context, MailboxProfile params) {
        super(context, MailboxProfile.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        // Any failure inside the data wipe has already been caught and printed there, so contacts,
        // settings and attachments are still cleared afterwards.
        clearProfileData();
        deleteContacts();
        SettingsUtil.unregisterAccount(getContext(), getParams());
        AttachmentHelper.clearAttachmentsFolder(getContext(), getParams().getLogin());
        return new AsyncDbHandler.CommonResponse<>(0);
    }

    /**
     * Returns true when no exception escapes a step. A helper that swallows its own SQLException
     * still counts as success. An exception escaping from the attachment, content, representation
     * or thread delete skips every step after it.
     */
    private boolean clearProfileData() {
        boolean removalResult;
        try {
            // The ids must be read while the message rows still exist, since deleteMessages
            // removes them two steps later.
            List<String> messageIds = queryMessageIds();
            deleteAttachments(messageIds);
            deleteMessageContents(messageIds);
            deleteMessages();
            deleteFolders();
            // Thread ids are read before deleteThreads for the same reason; the representation
            // delete matches on them.
            final List<String> threadIds = queryThreadIds();
            deleteThreadRepresentations(threadIds);
            deleteThreads();
            // The profile row is deleted last, after all the data that belongs to the account.
            deleteProfile();
            removalResult = true;
        } catch (InterruptedException | SQLException e) {
            e.printStackTrace();
            removalResult = false;
        }
        return removalResult;
    }

    private void deleteContacts() {
        getContext().getContentResolver().delete(Contact.CONTENT_URI, "account= ?",
                new String[] {getParams().getLogin()});
    }

    /**
     * Selects only the id column for the account's messages. If the query fails, the error is
     * printed and the ids collected so far are returned, which is an empty list when the query
     * itself fails.
     */
    List<String> queryMessageIds() throws SQLException, InterruptedException {
        Dao<MailMessage, Integer> messageDao = getDao(MailMessage.class);
        List<String> ids = new ArrayList<>();
        try {
            QueryBuilder<MailMessage, Integer> builder = messageDao.queryBuilder();
            builder.selectColumns("id").where().eq("account", getParams().getLogin());
            GenericRawResults<String[]> rawResults = messageDao.queryRaw(builder.prepareStatementString());
            for (String[] id : rawResults.getResults()) {
                ids.add(id[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Matches contents only by id, with no account filter. A SQLException propagates and stops the
     * remaining steps of clearProfileData.
     */
    private void deleteMessageContents(List<String> ids) throws SQLException, InterruptedException {
        Dao<MailMessageContent, String> contentDao = getDao(MailMessageContent.class);
        DeleteBuilder<MailMessageContent, String> deleteBuilder = contentDao.deleteBuilder();
        deleteBuilder.where().in("id", ids);
        deleteBuilder.delete();
    }

    /**
     * Attachments are matched on mMessageContent_id against message ids, with no account filter.
     */
    private void deleteAttachments(List<String> messageIds) throws SQLException, InterruptedException {
        Dao<Attach, Integer> attachDao = getDao(Attach.class);
        DeleteBuilder<Attach, Integer> deleteBuilder = attachDao.deleteBuilder();
        deleteBuilder.where().in("mMessageContent_id", messageIds);
        deleteBuilder.delete();
    }

    /**
     * Catches its own SQLException, so a failed message delete does not stop the folder, thread
     * and profile steps.
     */
    private void deleteMessages() throws InterruptedException {
        Dao<MailMessage, Integer> messageDao = getDao(MailMessage.class);
        try {
            DeleteBuilder<MailMessage, Integer> deleteBuilder = messageDao.deleteBuilder();
            deleteBuilder.where().eq("account", getParams().getLogin());
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void deleteFolders() throws SQLException, InterruptedException {
        Dao<MailBoxFolder, String> folderDao = getDao(MailBoxFolder.class);
        try {
            DeleteBuilder<MailBoxFolder, String> deleteBuilder = folderDao.deleteBuilder();
            deleteBuilder.where().eq("account", getParams().getLogin());
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the profile row matching the params entity; a SQLException is printed and not
     * rethrown.
     */
    private void deleteProfile() throws SQLException, InterruptedException {
        Dao<MailboxProfile, String> profileDao = getDao(MailboxProfile.class);
        try {
            profileDao.delete(getParams());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same raw id-column pattern as queryMessageIds, applied to the account's threads. A failed
     * query yields the ids read so far.
     */
    private List<String> queryThreadIds() throws SQLException, InterruptedException {
        Dao<MailThread, Integer> threadDao = getDao(MailThread.class);
        List<String> ids = new ArrayList<>();
        try {
            QueryBuilder<MailThread, Integer> builder = threadDao.queryBuilder();
            builder.selectColumns("id").where().eq("account", getParams().getLogin());
            GenericRawResults<String[]> rawResults = threadDao.queryRaw(builder.prepareStatementString());
            for (String[] row : rawResults.getResults()) {
                ids.add(row[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Deletes representations whose mail_thread value is one of the collected thread ids. If the
     * account has no threads, the id list is empty.
     */
    private void deleteThreadRepresentations(List<String> ids) throws SQLException, InterruptedException {
        Dao<MailThreadRepresentation, Integer> threadReprDao = getDao(MailThreadRepresentation.class);
        DeleteBuilder<MailThreadRepresentation, Integer> deleteBuilder = threadReprDao.deleteBuilder();
        deleteBuilder.where().in("mail_thread", ids);
        deleteBuilder.delete();
    }

    private void deleteThreads() throws SQLException, InterruptedException {
        Dao<MailThread, Integer> threadDao = getDao(MailThread.class);
        DeleteBuilder<MailThread, Integer> deleteBuilder = threadDao.deleteBuilder();
        deleteBuilder.where().eq("account", getParams().getLogin());
        deleteBuilder.delete();
    }
}
