/*
 * Deletes one account's stored mail data row set by row set. request first collects the account's
 * message ids, because the attachment and content deletes match on them and the messages
 * themselves are deleted later. It then deletes messages and folders by account login, then thread
 * representations and then threads. Each helper returns its DELETE count, and request adds them
 * together.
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

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Удаляет все сообщения, треды и папки для данного аккаунта. В бд остаётся
 * только сам аккаунт.
 */
public class ClearProfileDataCommand extends AbstractDaoCommand<MailboxProfile, MailboxProfile, String> {

    public ClearProfileDataCommand(Context context, MailboxProfile params) {
        super(context, MailboxProfile.class, params);
    }

    /**
     * Selects only the id column for the account's messages and runs it as a raw query. Each row
     * comes back as a String array whose first element is the id. An account with no messages
     * yields an empty list.
     */
    List<String> queryMessageIds() throws SQLException {
        Dao<MailMessage, Integer> messageDao = getDao(MailMessage.class);
        List<String> ids = new ArrayList<>();
        QueryBuilder<MailMessage, Integer> builder = messageDao.queryBuilder();
        builder.selectColumns("id").where().eq("account", getParams().getLogin());
        GenericRawResults<String[]> rawResults = messageDao.queryRaw(builder.prepareStatementString());
        for (String[] id : rawResults.getResults()) {
            ids.add(id[0]);
        }
        return ids;
    }

    /**
     * Matches content rows whose id is one of the message ids and that also belong to this
     * account.
     */
    private int deleteMessageContents(List<String> ids) throws SQLException {
        Dao<MailMessageContent, String> contentDao = getDao(MailMessageContent.class);
        DeleteBuilder<MailMessageContent, String> deleteBuilder = contentDao.deleteBuilder();
        deleteBuilder.where().in("id", ids).
                and().eq("account", getParams().getLogin());
        return deleteBuilder.delete();
    }

    /**
     * Attachments are matched on mMessageContent_id against the same message-id list, so this
     * relies on content rows sharing their message's id.
     */
    private int deleteAttachments(List<String> messageIds) throws SQLException {
        Dao<Attach, Integer> attachDao = getDao(Attach.class);
        DeleteBuilder<Attach, Integer> deleteBuilder = attachDao.deleteBuilder();
        deleteBuilder.where().in("mMessageContent_id", messageIds).
                and().eq("account", getParams().getLogin());
        return deleteBuilder.delete();
    }

    private int deleteMessages() throws SQLException {
        Dao<MailMessage, Integer> messageDao = getDao(MailMessage.class);
        DeleteBuilder<MailMessage, Integer> deleteBuilder = messageDao.deleteBuilder();
        deleteBuilder.where().eq("account", getParams().getLogin());
        return deleteBuilder.delete();
    }

    private int deleteFolders() throws SQLException {
        Dao<MailBoxFolder, String> folderDao = getDao(MailBoxFolder.class);
        DeleteBuilder<MailBoxFolder, String> deleteBuilder = folderDao.deleteBuilder();
        deleteBuilder.where().eq("account", getParams().getLogin());
        return deleteBuilder.delete();
    }

    private int deleteThreads() throws SQLException {
        Dao<MailThread, Integer> threadDao = getDao(MailThread.class);
        DeleteBuilder<MailThread, Integer> deleteBuilder = threadDao.deleteBuilder();
        deleteBuilder.where().eq("account", getParams().getLogin());
        return deleteBuilder.delete();
    }

    /**
     * Deletes representations through a correlated EXISTS subquery. The formatted text is "id =
     * mail_thread_representation.mail_thread", which ties each representation to a thread row of
     * this account. This must run before deleteThreads: once the threads are gone, the EXISTS
     * finds nothing and the representations would stay.
     */
    private int deleteThreadRepresentations() throws SQLException {
        Dao<MailThreadRepresentation, Integer> threadReprDao
                = getDao(MailThreadRepresentation.class);
        DeleteBuilder<MailThreadRepresentation, Integer> deleteBuilder
                = threadReprDao.deleteBuilder();
        Dao<MailThread, Integer> threadDao = getDao(MailThread.class);
        QueryBuilder<MailThread, Integer> threadBuilder = threadDao.queryBuilder();
        threadBuilder.where().eq("account", getParams().getLogin()).
                and().
                raw(String.format("%s = %s.%s", "id", "mail_thread_representation", "mail_thread"));
        deleteBuilder.where().exists(threadBuilder);
        return deleteBuilder.delete();
    }

    /**
     * The total mixes counts from several tables. For example, 5 attachments + 3 contents + 3
     * messages + 4 folders + 2 representations + 2 threads give 19.
     */
    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao)
            throws SQLException {
        final List<String> messageIds = queryMessageIds();
        int rowsAffected = 0;
        rowsAffected += deleteAttachments(messageIds);
        rowsAffected += deleteMessageContents(messageIds);
        rowsAffected += deleteMessages();
        rowsAffected += deleteFolders();
        rowsAffected += deleteThreadRepresentations();
        rowsAffected += deleteThreads();
        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(rowsAffected);
    }
}
