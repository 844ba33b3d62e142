/*
 * Shared base for database commands that change mails and must keep folder, thread and unread
 * counters in step. updateThreadsAndMails and updateFolderCounters apply deltas from a
 * CounterGroup to the matching thread representations and folders. Each first passes its query to
 * saveUndo, and both clamp unread counts into 0..messages; updateThreadsAndMails clamps flagged
 * counts the same way. updateUnreadCount recomputes the account's total unread count and stores it
 * through CommonDataManager. The static helpers build SQL expressions that set and clear bits in a
 * flags column.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mailbox.cmd.CounterGroup;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public abstract class BaseThreadsAndMailsDbCmd<P, R, ID> extends AbstractDaoCommand<P, R, ID> {

    /**
     * Held as the application context, which outlives the calling component, and passed to
     * setUnreadCount.
     */
    private final Context appContext;

    public BaseThreadsAndMailsDbCmd(Context context, Class<R> mailClazz, P params) {
        super(context, mailClazz, params);
        appContext = context.getApplicationContext();
    }

    protected void updateUnreadCount(String login) {
        Dao<MailBoxFolder, Long> dao = getDao(MailBoxFolder.class);
        try {
            // A SQLException here is printed and not rethrown.
            List<MailBoxFolder> folders = dao.queryBuilder().where().eq("account", login).query();
            CommonDataManager manager = CommonDataManager.from(getContext());
            int count = manager.getTotalUnreadCount(folders);
            manager.setUnreadCount(appContext, login, count);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    protected void updateThreadsAndMails(CounterGroup group, String login) throws SQLException {
        // Ids are the thread tags of every counter key and select the candidate threads; the exact
        // thread-and-folder key is checked again for each representation below.
        List<String> ids = new ArrayList<String>();
        Set<CounterGroup.CounterKey> allKeys = group.getAllKeys();
        for (CounterGroup.CounterKey key : allKeys) {
            ids.add(key.getTag());
        }

        Dao<MailThread, String> mailThreadDao = getDao(MailThread.class);
        Dao<MailThreadRepresentation, Object> mailThreadRepresentationDao = getDao(MailThreadRepresentation.class);
        QueryBuilder<MailThread, String> threadQuery = buildThreadQuery(login, ids);
        // saveUndo is called for the thread query and then for the representation query, before
        // any row is updated.
        saveUndo("mail_thread", MailThread.class, threadQuery);
        QueryBuilder<MailThreadRepresentation, Object> representationQuery = buildRepresentationQuery(threadQuery);
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, representationQuery);
        for (MailThreadRepresentation representation : representationQuery.query()) {
            MailThread mailThread = representation.getMailThread();
            String threadId = mailThread.getId();
            long folderId = representation.getFolderId();
            // Only representations whose thread-and-folder pair is a counter key are changed; a
            // thread with keys only in other folders is left alone in this folder.
            if (allKeys.contains(new CounterGroup.CounterKey(threadId, folderId))) {
                representation.setMessagesCount(representation.getMessagesCount() +
                    group.getMailCounter().getKeyCount(threadId, folderId));
                // The message count is updated first so the clamp uses the new total. Example:
                // messages 10 plus 2 gives 12, and unread 11 plus 3 gives 14, clamped to 12.
                representation.setUnreadCount(clampCount(0, representation.getMessagesCount(),
                    representation.getUnreadCount() + group.getFolderCounter().getKeyCount(threadId, folderId)));
                representation.setUnread(representation.getUnreadCount() > 0);
                representation.setFlaggedCount(clampCount(0, representation.getMessagesCount(),
                    representation.getFlaggedCount() + group.getThreadCounter().getKeyCount(threadId, folderId)));
                // The thread's last-modified mark is reset before both rows are written.
                mailThread.resetLastModified();
                mailThreadRepresentationDao.update(representation);
                mailThreadDao.update(mailThread);
            }
        }
    }

    private QueryBuilder<MailThreadRepresentation, Object> buildRepresentationQuery(QueryBuilder<MailThread, String> threadQuery)
        throws SQLException
    {
        QueryBuilder<MailThreadRepresentation, Object> representationQuery =
            getDao(MailThreadRepresentation.class).queryBuilder();
        Where<MailThreadRepresentation, Object> representationWhere = representationQuery.where();
        representationWhere.in("mail_thread",
            threadQuery.selectColumns("id"));
        return representationQuery;
    }

    private QueryBuilder<MailBoxFolder, Integer> buildFolderQuery(CounterGroup group, String login)
            throws SQLException {
        QueryBuilder<MailBoxFolder, Integer> folderQuery = getDao(MailBoxFolder.class).queryBuilder();
        Where<MailBoxFolder, Integer> folderWhere = folderQuery.where();
        // Restricts the query to folder ids in the group and to the given account.
        folderWhere.in("_id", group.getAllIds()).and()
                .eq("account", login);
        return folderQuery;
    }

    protected int updateFolderCounters(CounterGroup group, String login) throws SQLException {
        int ret = 0;
        Dao<MailBoxFolder, Integer> folderDao = getDao(MailBoxFolder.class);
        QueryBuilder<MailBoxFolder, Integer> folderQuery = buildFolderQuery(group, login);
        saveUndo("folder", MailBoxFolder.class, folderQuery);
        for (MailBoxFolder folder : folderQuery.query()) {
            Long id = folder.getId();
            int mailCount = group.getMailCounter().getIdCount(id.longValue());
            int unreadCount = group.getFolderCounter().getIdCount(id.longValue());
            // Folders with no change in either counter are skipped and not counted in the result.
            if (mailCount == 0 && unreadCount == 0) {
                continue;
            }
            folder.setMessagesCount(folder.getMessagesCount() + mailCount);
            folder.setUnreadCount(clampCount(0, folder.getMessagesCount(),
                folder.getUnreadMessagesCount() + unreadCount));
            folder.resetLastModified();
            // The result is the sum of the row counts that each update reports.
            ret += folderDao.update(folder);
        }
        return ret;
    }

    /**
     * Limits result to min..target. Example: clampCount(0, 12, 14) is 12 and clampCount(0, 12, -1)
     * is 0.
     */
    private int clampCount(int min, int target, int result) {
        if (result > target) {
            return target;
        } else if (result < min) {
            return min;
        } else {
            return result;
        }
    }

    protected QueryBuilder<MailThread, String> buildThreadsWithRepresentation(String account)
        throws SQLException
    {
        Dao<MailThread, String> threadDao = getDao(MailThread.class);
        QueryBuilder<MailThread, String> query = threadDao.queryBuilder();
        Where<MailThread, String> where = query.where();
        where.eq("account", account).and().raw(String.format("%s = %s.%s",
            "id", "mail_thread_representation", "mail_thread"));
        return query;
    }

    protected QueryBuilder<MailThread, String> buildThreadQuery(String account, Collection<String> ids)
        throws SQLException
    {
        Dao<MailThread, String> mailThreadDao = getDao(MailThread.class);
        QueryBuilder<MailThread, String> query = mailThreadDao.queryBuilder();
        Where<MailThread, String> where = query.where();
        where.eq("account", account).and().in("_id", ids);
        return query;
    }

    /**
     * Example: column flags, bit 3, enable true gives ( flags & (~ 0) | 8 ).
     */
    public static String buildSingleFlagExpression(String flagColumnName, int flagNumber, boolean enable) {
        Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
        map.put(flagNumber, enable);
        return buildFlagsExpression(flagColumnName, map);
    }

    public static String buildFlagsExpression(String flagColumnName, Map<Integer, Boolean> flagResults) {
        int erase = 0;
        int insert = 0;
        for (Map.Entry<Integer, Boolean> flagEntry : flagResults.entrySet()) {
            if (flagEntry.getValue()) {
                insert |= 1 << flagEntry.getKey();
            } else {
                erase |= 1 << flagEntry.getKey();
            }
        }
        // Example: {1=true, 2=false} gives erase 4, insert 2 and ( flags & (~ 4) | 2 ). The bits
        // are cleared first and then set, so a bit listed as true ends up set.
        final String query = "( " + flagColumnName + " & (~ " + erase + ") " +
                "| " + insert + " )";
        return query;
    }
}
