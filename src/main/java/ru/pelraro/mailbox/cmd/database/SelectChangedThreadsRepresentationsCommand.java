/*
 * Finds changed thread representations for one account. A row qualifies when its changes value is
 * nonzero, it lies outside five excluded folder ids, its thread belongs to the account, and a raw
 * EXISTS condition confirms that its folder still holds messages of that thread. The EXISTS text
 * starts as a placeholder template. Its table and column placeholders are resolved into
 * changedRepresentationsSql once at class load, and only the account placeholder is filled in per
 * request.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class SelectChangedThreadsRepresentationsCommand extends AbstractDaoCommand<SelectChangedThreadsRepresentationsCommand.AccountParams, MailThreadRepresentation, Integer> {

    public SelectChangedThreadsRepresentationsCommand(Context context, AccountParams params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // Conditions are joined with and(). The folder_id tests compare against fixed ids, so a
        // row in any of those five folders is never returned.
        List<MailThreadRepresentation> representations = dao.queryBuilder().where()
                .ne("changes", 0)
                .and()
                .ne("folder_id", 500001L)
                .and()
                .ne("folder_id", 950L)
                .and()
                .ne("folder_id", 500002L)
                .and()
                .ne("folder_id", 500009L)
                .and()
                .ne("folder_id", -1L)
                .and()
                .in("mail_thread", buildThreadIdsQuery())
                .and()
                // the account id goes into a quoted SQL literal, so single quotes are doubled
                .raw(changedRepresentationsSql.replace("{params_acc_id}", getParams().accountId.replace("'", "''")))
                .query();

        return new AsyncDbHandler.CommonResponse<>(representations, representations.size(), null);
    }

    /**
     * Subquery selecting the id column of every thread of this account, which request uses for the
     * IN test on mail_thread. Here the account value goes through ORMLite's eq rather than into
     * raw SQL.
     */
    private QueryBuilder<MailThread, String> buildThreadIdsQuery() throws SQLException {
        final QueryBuilder<MailThread, String> builder = getDao(MailThread.class).queryBuilder();
        builder.selectColumns("id").where().eq("account", getParams().accountId);
        return builder;
    }

    // keeps only representations whose folder still holds messages of the thread in this account
    private static String buildExistsSql() {
        // Inner query s1 counts the account's messages per thread and folder. The outer test
        // matches s1's folder to the representation's folder. The nested EXISTS ties s1 to the
        // representation through a thread row whose {threads_bd_id} equals the representation's
        // thread and whose {threads_server_id} equals the messages' thread id.
        return "exists (" +
                         "select *     " +
                             "from (      " +
                                 "select {messages_thread_id}, {messages_folder_id}, count(*) as msg_count       " +
                                  "from {messages_table}       " +
                                  "where {messages_table}.{messages_acc_id} = '{params_acc_id}'      " +
                                  "group by {messages_thread_id}, {messages_folder_id}    " +
                             ") as s1     " +
                         "where s1.msg_count > 0     " +
                         "and s1.{messages_folder_id} = {reprs_table}.{reprs_folder_id}     " +
                         "and exists (      " +
                              "select {threads_bd_id}       " +
                              "from {threads_table}      " +
                              "where {threads_table}.{threads_bd_id} = {reprs_table}.{reprs_thread_id}      " +
                              "and {threads_table}.{threads_server_id} = s1.{messages_thread_id}      " +
                              "and {threads_table}.{threads_acc_id} = '{params_acc_id}'    " +
                              ")" +
                        ")";
    }

    /**
     * Placeholders are mapped to real column names here; for example {messages_folder_id} becomes
     * mFolder and {threads_server_id} becomes _id. {params_acc_id} is left in place for request to
     * fill.
     */
    private static final String changedRepresentationsSql =
            buildExistsSql().replace("{messages_table}", "mail_message")
                    .replace("{messages_thread_id}", "mail_thread_id")
                    .replace("{messages_folder_id}", "mFolder")
                    .replace("{messages_acc_id}", "account")
                    .replace("{threads_table}", "mail_thread")
                    .replace("{threads_bd_id}", "id")
                    .replace("{threads_server_id}", "_id")
                    .replace("{threads_acc_id}", "account")
                    .replace("{reprs_table}", "mail_thread_representation")
                    .replace("{reprs_folder_id}", "folder_id")
                    .replace("{reprs_thread_id}", "mail_thread");

    public static class AccountParams {
        /**
         * Must be non-null, because equals, hashCode and request all dereference it.
         */
        private final String accountId;

        public AccountParams(String accountId) {
            this.accountId = accountId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AccountParams that = (AccountParams) o;

            return accountId.equals(that.accountId);

        }

        @Override
        public int hashCode() {
            return accountId.hashCode();
        }
    }
}
