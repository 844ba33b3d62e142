package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.CounterGroup;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Base for the commands on thread representations (a thread as it shows in one folder). The
 * representation table refers to the row id ("id") of its thread; threads are found by account and
 * server thread id ("_id").
 */
public abstract class BaseThreadsDbCmd<P> extends BaseThreadsAndMailsDbCmd<P, MailThreadRepresentation, Integer> {

    public BaseThreadsDbCmd(Context context, P params) {
        super(context, MailThreadRepresentation.class, params);
    }

    /**
     * The row ids of all threads of the account.
     */
    protected QueryBuilder<MailThread, String> getThreadIdsQuery(String account) throws SQLException {
        QueryBuilder<MailThread, String> query = getDao(MailThread.class).queryBuilder();
        query.selectColumns("id").where().eq("account", account);
        return query;
    }

    /**
     * The thread row ids that have a representation in the given folder.
     */
    protected QueryBuilder<MailThreadRepresentation, Integer> selectThreadIds(String folderId) throws SQLException {
        QueryBuilder<MailThreadRepresentation, Integer> query = getDao(MailThreadRepresentation.class).queryBuilder();
        query.selectColumns("mail_thread").where().eq("folder_id", folderId);
        return query;
    }

    /**
     * The threads of the account with the given server ids.
     */
    protected QueryBuilder<MailThread, String> createThreadsQuery(String account, Collection<String> ids) throws SQLException {
        return buildThreadQuery(account, ids);
    }

    /**
     * The ids ("_id") of the representations in the given folder of the threads the query selects,
     * for use as a sub-query.
     */
    protected QueryBuilder<MailThreadRepresentation, Integer> createRepresentationsQuery(long folderId,
            QueryBuilder<MailThread, String> threads) throws SQLException {
        QueryBuilder<MailThreadRepresentation, Integer> query = getDao(MailThreadRepresentation.class).queryBuilder();
        query.selectColumns("_id").where().in("mail_thread", threads.selectColumns("id")).and().eq("folder_id", folderId);
        return query;
    }

    /**
     * Applies the per-folder counter deltas of the group to the account's folders; the thread
     * representations are already updated by the caller. Returns the number of folders written.
     */
    protected int applyCounters(CounterGroup group, String login) throws SQLException {
        return updateFolderCounters(group, login);
    }

    /**
     * Recomputes the account's unread total after its counters changed.
     */
    protected void notifyAccountChanged(String login) {
        updateUnreadCount(login);
    }
}
