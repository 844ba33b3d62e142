/*
 * Copies a reduced subset of a mail database into another database. Tables for entity classes
 * outside the mutable set are copied whole with SQLite ATTACH and INSERT ... SELECT. Messages,
 * contents, attachments, threads and thread representations are copied per account and folder
 * through ORMLite DAOs, with each query capped at LIMIT rows. transfer runs the whole-table copies
 * first, then the message copy, and turns any exception into FAILED. Inserts are grouped with
 * callBatchTasks, and threads and representations have their generated id set to 0 before each
 * insert.
 */
package ru.pelraro.mailbox.content.update;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "TransferImpl")
public class TransferImpl implements Transfer<TransferResult, SqliteHelper> {

    /**
     * Cap per query: up to 100 newest messages and up to 100 newest thread representations are
     * copied for each folder.
     */
    public static final int LIMIT = 100;
    private final List<Class<?>> immutableEntities;
    /**
     * Entity classes whose rows are filtered rather than copied whole; only membership in this set
     * is used.
     */
    private static final Set<Class<?>> sMutableEntities;

    static {
        sMutableEntities = new LinkedHashSet<Class<?>>();
        sMutableEntities.add(MailMessage.class);
        sMutableEntities.add(MailMessageContent.class);
        sMutableEntities.add(MailThread.class);
        sMutableEntities.add(MailThreadRepresentation.class);
        sMutableEntities.add(Attach.class);
        sMutableEntities.add(AttachLink.class);
        sMutableEntities.add(AttachCloud.class);
    }

    public TransferImpl(Set<Class<?>> allEntities) {
        // For example, allEntities {MailboxProfile, MailBoxFolder, MailMessage} leaves
        // [MailboxProfile, MailBoxFolder] for whole-table copying, in the iteration order of the
        // given set.
        immutableEntities = new ArrayList<Class<?>>(allEntities);
        immutableEntities.removeAll(sMutableEntities);
    }

    @Override
    public TransferResult transfer(SqliteHelper from, SqliteHelper to) {
        try {
            transferImmutableEntities(from, to);
            transferMailMessages(from, to);

            return TransferResult.OK;
        } catch (Exception e) {
            return TransferResult.FAILED;
        }
    }

    private void transferImmutableEntities(SqliteHelper from, SqliteHelper to) throws Exception {
        for (Class<?> immutableEntity : immutableEntities) {
            basicTransfer(immutableEntity, from, to);
        }
    }

    private void transferMailMessages(SqliteHelper from, SqliteHelper to) throws Exception {
        // Every profile in the source is processed, and its login is the account value used by all
        // the filters below.
        List<MailboxProfile> mailBoxProfileList = getAllFromDb(MailboxProfile.class, from);

        Dao<MailBoxFolder, Integer> mMailBoxFolderFromDao = from.getDao(MailBoxFolder.class);

        Dao<MailMessage, Integer> mailMessageFromDao = from.getDao(MailMessage.class);
        Dao<MailMessage, Integer> mailMessageToDao = to.getDao(MailMessage.class);

        Dao<MailMessageContent, Integer> mailMessageContentFromDao = from.getDao(MailMessageContent.class);

        Dao<MailThreadRepresentation, Integer> mailThreadRepresentationFromDao = from.getDao(MailThreadRepresentation.class);
        Dao<MailThreadRepresentation, Integer> mailThreadRepresentationToDao = to.getDao(MailThreadRepresentation.class);
        Dao<MailThread, Integer> mailThreadFromDao = from.getDao(MailThread.class);
        Dao<MailThread, Integer> mailThreadToDao = to.getDao(MailThread.class);

        for (MailboxProfile mailBoxProfile : mailBoxProfileList) {
            Collection<MailBoxFolder> mMailBoxFolderList = getFolders(mMailBoxFolderFromDao, mailBoxProfile.getLogin());
            // One set per account, so a thread reached from several folders is collected once, as
            // far as MailThread equality identifies it.
            Set<MailThread> mailThreadsToPersist = new HashSet<MailThread>();
            for (MailBoxFolder mMailBoxFolder : mMailBoxFolderList) {
                List<MailMessage> mailMessages = getMailMessages(mailMessageFromDao, mailBoxProfile.getLogin(), mMailBoxFolder.getId());
                Collection<MailMessageContent> mailMessageContent = getMailMessageContent(mailMessageContentFromDao, mailMessages, mailBoxProfile.getLogin());
                // The contents and attachments of a folder are written before that folder's
                // messages.
                transferContents(to, mailMessageContent);
                mailThreadsToPersist.addAll(getThreadsFromRepresentationsInFolder(mailThreadFromDao, mailThreadRepresentationFromDao, mailBoxProfile.getLogin(),
                        mMailBoxFolder.getId()));
                // Messages get no id reset, unlike threads and representations below.
                persist(mailMessageToDao, mailMessages);
            }

            // Threads are written once per account, after all of its folders; the reset runs
            // inside the batch, immediately before each create.
            persistWithAction(mailThreadToDao, mailThreadsToPersist, new Action<MailThread>() {
                @Override
                public void act(MailThread element) {
                    element.setGeneratedId(0);
                }
            });

            // Representations come from each thread object's own collection, not from the folder
            // query, so whatever the thread holds is copied, not only the rows within LIMIT.
            for (MailThread mailThreadToPersist : mailThreadsToPersist) {
                persistWithAction(mailThreadRepresentationToDao, mailThreadToPersist.getMailThreadRepresentations(), new Action<MailThreadRepresentation>() {
                    @Override
                    public void act(MailThreadRepresentation element) {
                        element.setGeneratedId(0);
                    }
                });
            }
        }
    }

    private Collection<MailBoxFolder> getFolders(Dao<MailBoxFolder, Integer> mailBoxFolderDao, String account) throws SQLException {
        List<ValueColumnPair<?>> in = new ArrayList<ValueColumnPair<?>>();
        // An IN over a single value, which acts as an equality filter on account.
        in.add(new ValueColumnPair<String>(Collections.singletonList(account), "account"));
        return selectByValue(mailBoxFolderDao, in);
    }

    private List<MailMessage> getMailMessages(Dao<MailMessage, Integer> mailMessageDao, String account, long folderId) throws SQLException {
        QueryBuilder<MailMessage, Integer> daoQuery = mailMessageDao.queryBuilder();
        // Descending _id order plus LIMIT keeps the highest ids, e.g. a folder of 250 messages
        // keeps the 100 with the largest _id.
        daoQuery.where().eq("mFolder",  folderId).and().eq("account",  account);
        daoQuery.orderBy("_id", false);
        daoQuery.limit((long) LIMIT);
        return daoQuery.query();
    }

    private Collection<MailMessageContent> getMailMessageContent(Dao<MailMessageContent,Integer> dao, List<MailMessage> mailMessages, String account) throws SQLException {
        // Message ids are matched against the content table's _id column, so each content row is
        // found by its message's id.
        Collection<String> mailMessagesId = getIds(mailMessages);
        List<ValueColumnPair<?>> in = new ArrayList<ValueColumnPair<?>>();
        in.add(new ValueColumnPair<String>(mailMessagesId, "_id"));
        in.add(new ValueColumnPair<String>(Collections.singletonList(account), "account"));
        return selectByValue(dao, in);
    }

    private void transferContents(SqliteHelper to, Collection<MailMessageContent> contents) throws Exception {

        Dao<MailMessageContent, Integer> contentDao = to.getDao(MailMessageContent.class);
        Dao<Attach, Integer> attachDao = to.getDao(Attach.class);
        Dao<AttachLink, Integer> attachLinkDao = to.getDao(AttachLink.class);
        Dao<AttachCloud, Integer> attachCloudDao = to.getDao(AttachCloud.class);

        // Attachments are taken from the content objects already in memory, not queried again.
        Collection<Attach> attaches = getAttachmentsFromContent(contents);
        Collection<AttachLink> attachLinks = getAttachLinksFromContent(contents);
        Collection<AttachCloud> attachClouds = getAttachCloudsFromContent(contents);

        // Content rows are written before their attachment rows.
        persist(contentDao, contents);
        persist(attachDao, attaches);
        persist(attachLinkDao, attachLinks);
        persist(attachCloudDao, attachClouds);

    }

    private Collection<Attach> getAttachmentsFromContent(Collection<MailMessageContent> contents) {
        Collection<Attach> attaches = new ArrayList<Attach>();
        for (MailMessageContent content : contents) {
            attaches.addAll(content.getAttachList());
        }
        return attaches;
    }

    private Collection<AttachLink> getAttachLinksFromContent(Collection<MailMessageContent> contents) {
        Collection<AttachLink> attaches = new ArrayList<AttachLink>();
        for (MailMessageContent content : contents) {
            attaches.addAll(content.getAttachLinksList());
        }
        return attaches;
    }

    private Collection<AttachCloud> getAttachCloudsFromContent(Collection<MailMessageContent> contents) {
        Collection<AttachCloud> attaches = new ArrayList<AttachCloud>();
        for (MailMessageContent content : contents) {
            attaches.addAll(content.getAttachmentsCloud());
        }
        return attaches;
    }

    private Collection<MailThread> getThreadsFromRepresentationsInFolder(Dao<MailThread, Integer> mailThreadDao, Dao<MailThreadRepresentation, Integer> mailThreadRepresentationDao, String account,
            long folderId) throws SQLException {
        Collection<MailThreadRepresentation> representations = getRepresentationsInFolder(mailThreadRepresentationDao, mailThreadDao, account, folderId);
        Collection<MailThread> result = new ArrayList<MailThread>();
        for (MailThreadRepresentation representation : representations) {
            result.add(representation.getMailThread());
        }
        return result;
    }

    private Collection<MailThreadRepresentation> getRepresentationsInFolder(Dao<MailThreadRepresentation, Integer> dao, Dao<MailThread, Integer> mailThreadDao, String account, long folderId)
            throws SQLException {
        QueryBuilder<MailThreadRepresentation, Integer> daoQuery = dao.queryBuilder();
        // Newest by the last column first, at most 100 per folder.
        daoQuery.orderBy("last", false).limit((long)LIMIT);
        // EXISTS keeps only representations whose thread belongs to the account, through the
        // correlated subquery.
        daoQuery.where().eq("folder_id", folderId).and().exists(getThreadsSubQuery(mailThreadDao, account));
        return daoQuery.query();
    }

    private QueryBuilder<MailThread, Integer> getThreadsSubQuery(Dao<MailThread, Integer> dao, String account) throws SQLException {
        QueryBuilder<MailThread, Integer> subQueryBuilder = dao.queryBuilder();
        // Builds the raw condition "id = mail_thread_representation.mail_thread", which ties each
        // subquery row to the outer representation row; the column names are fixed strings.
        subQueryBuilder.where().eq("account", account).and().raw(String.format("%s = %s.%s", "id",
                        "mail_thread_representation", "mail_thread"));
        return subQueryBuilder;
    }

    private <ID, T> Collection<T> selectByValue(Dao<T, ID> dao, List<ValueColumnPair<?>> pairs) throws SQLException {
        QueryBuilder<T, ID> daoQuery = dao.queryBuilder();
        // With no pairs there is no WHERE clause, and every row is returned.
        if (!pairs.isEmpty()) {
            Where<T, ID> cond = daoQuery.where();
            // Pairs are joined with AND, e.g. two pairs give "_id IN (...) AND account IN (...)".
            cond.in(pairs.get(0).getColumnName(), pairs.get(0).getItems());
            for (int i = 1; i < pairs.size(); i++) {
                cond.and().in(pairs.get(i).getColumnName(), pairs.get(i).getItems());
            }
        }
        return daoQuery.query();
    }

    private <ID extends Comparable<ID>> Collection<ID> getIds(Collection<? extends Identifier<ID>> primaryKeyContainers) {
        List<ID> result = new ArrayList<ID>();
        for (Identifier<ID> primaryKeyContainer : primaryKeyContainers) {
            result.add(primaryKeyContainer.getId());
        }
        return result;
    }

    // Copies the whole table by attaching the source database file to the target one
    private <T> void basicTransfer(Class<T> clazz, SqliteHelper from, SqliteHelper to) throws Exception {
        // The source path comes from the helper's context and database name, not from an open
        // connection.
        File old = from.getApplicationContext().getDatabasePath(from.getDatabaseName());
        String oldPath = old.getAbsolutePath();

        SQLiteDatabase database = to.getWritableDatabase();
        // The path is placed directly in the SQL; ATTACH exposes the source tables as
        // source.<table> on the target connection.
        database.execSQL("ATTACH DATABASE '" + oldPath + "' AS source");
        try {
            String tableName = DatabaseTableConfig.extractTableName(to.getConnectionSource().getDatabaseType(), clazz);
            // Tables missing from the source are skipped silently; the check runs on the source
            // helper's own connection.
            if (isExists(from, tableName)) {
                // SELECT * copies every column, ids included, and needs the same column order in
                // both schemas.
                database.execSQL("INSERT INTO " + tableName + " SELECT * FROM source." + tableName);
            }
        } finally {
            // Detaches even when the insert throws, so the next ATTACH under the alias "source"
            // does not fail because the alias is still in use.
            database.execSQL("DETACH source");
        }
    }

    private boolean isExists(SqliteHelper mailboxSQLHelper, String tableName) {
        Cursor c = null;
        try {
            c = mailboxSQLHelper.getReadableDatabase().rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" + tableName + "'", null);
            // Any matching sqlite_master row means the table exists.
            return c.getCount() >= 1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private <ID, T> List<T> getAllFromDb(Class<T> clazz, SqliteHelper mailboxSQLHelper) throws SQLException {
        Dao<T, ID> dao = mailboxSQLHelper.getDao(clazz);
        return dao.queryForAll();
    }

    private static class ValueColumnPair<T> {

        private final Collection<T> mItems;
        private final String mColumnName;

        public ValueColumnPair(Collection<T> items, String columnName) {
            // The items are copied into a new list, so later changes to the passed collection do
            // not change the query.
            mItems = new ArrayList<T>(items);
            mColumnName = columnName;
        }

        public Collection<T> getItems() {
            return mItems;
        }

        public String getColumnName() {
            return mColumnName;
        }
    }

    private interface Action<T>{
        void act(T element);
    }

    private <ID, T> void persist(final Dao<T, ID> dao, final Collection<T> elements) throws Exception {
        // All creates run as one ORMLite batch; an exception from any create leaves this method
        // and ends in FAILED.
        dao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (T element : elements) {
                    dao.create(element);
                }
                return null;
            }
        });
    }

    private <ID, T> void persistWithAction(final Dao<T, ID> dao, final Collection<T> elements, final Action<T> action) throws Exception {
        dao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (T element : elements) {
                    // The action runs before each create, so the modified entity is the one
                    // inserted.
                    action.act(element);
                    dao.create(element);
                }
                return null;
            }
        });
    }
}
