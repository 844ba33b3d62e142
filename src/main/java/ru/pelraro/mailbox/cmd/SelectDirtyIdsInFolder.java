/*
 * Runs one of two raw SQL queries to collect the ids of rows that have pending changes in a folder
 * for the current account. DirtyIdsParams bundles the mailbox context, the folder id and the
 * query, and the query also fixes the entity class whose DAO is used. request fills the template
 * with the folder id and the escaped login, then returns the distinct values of the first column
 * as a string array.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailboxContext;

class SelectDirtyIdsInFolder<T, ID> extends AbstractDaoCommand<SelectDirtyIdsInFolder.DirtyIdsParams<T>, T, ID> {

    public static class DirtyIdsQuery<T> {

        /**
         * Positional %s fills the folder id first and the login second, matching the argument
         * order in request. Only the first column, _id, ends up in the result.
         */
        public final static DirtyIdsQuery<MailMessage> MESSAGE_IDS = new DirtyIdsQuery<>(MailMessage.class, "SELECT `_id`,`id` FROM `mail_message` WHERE ((`mFolder` = %s AND `account` = '%s' ) AND `changes` <> 0 ) ");

		/**
		 * Indexed %1$s and %2$s take the folder id and the login from the same argument order. A
		 * thread is returned when any of its representations in the folder has nonzero changes.
		 */
		public final static DirtyIdsQuery<MailThread> THREAD_IDS =
                new DirtyIdsQuery<MailThread>(MailThread.class, "SELECT `_id` FROM `mail_thread` WHERE (`account` = '%2$s' AND EXISTS (SELECT * FROM `mail_thread_representation` WHERE ((`folder_id` = %1$s AND `changes` <> 0) AND `mail_thread` = mail_thread.id)))");
        private final Class<T> entityClass;
        private final String queryTemplate;

        private DirtyIdsQuery(Class<T> entityClass, String queryTemplate) {
            this.entityClass = entityClass;
            this.queryTemplate = queryTemplate;
        }

        public Class<T> getEntityClass() {
            return entityClass;
        }

        public String getQueryTemplate() {
            return queryTemplate;
        }
    }

    public static class DirtyIdsParams<T> {

        private final MailboxContext mailboxContext;
        private final long folderId;
        private final DirtyIdsQuery<T> query;

        public DirtyIdsParams(MailboxContext mailboxContext, long folderId, DirtyIdsQuery<T> query) {
            this.mailboxContext = mailboxContext;
            this.folderId = folderId;
            this.query = query;
        }

        public MailboxContext getMailboxContext() {
            return mailboxContext;
        }

        public long getFolderId() {
            return folderId;
        }

        public DirtyIdsQuery<T> getQuery() {
            return query;
        }
    }

    public SelectDirtyIdsInFolder(Context context, DirtyIdsParams<T> params) {
        super(context, params.getQuery().getEntityClass(), params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, ID> request(Dao<T, ID> id) throws SQLException {

        String login = getParams().getMailboxContext().getProfile().getLogin();
        // A null login skips the escaping, and String.format then writes the text null inside the
        // quotes.
        if (login != null) {
            // the login is put inside a quoted SQL literal
            login = login.replace("'", "''");
        }
        final GenericRawResults<String[]> queryRawResult =
                id.queryRaw(String.format(getParams().getQuery().getQueryTemplate(),
                getParams().getFolderId(), login));

        // The set drops duplicate ids and has no defined order, so the returned array is neither
        // sorted nor in query order.
        Set<String> set = new HashSet<>();
        for (String[] row : queryRawResult.getResults()) {
            set.add(row[0]);
        }
        final String[] result = new String[set.size()];
        set.toArray(result);
        return new AsyncDbHandler.CommonResponse<>(result);
    }
}
