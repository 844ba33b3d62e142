/*
 * Loads at most the requested number of messages that belong to one account and one thread. Rows
 * with the larger is_new value come first, then rows with the larger _id. The filter lives in the
 * protected applyFilter, separate from ordering and limit, so a subclass can narrow or replace it
 * without touching either. Params carries the account, the thread id and the limit, and its
 * equality covers all three.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

public class SelectMessagesInThreadDbCmd extends BaseThreadsAndMailsDbCmd<SelectMessagesInThreadDbCmd.Params, MailMessage, String> {

    public SelectMessagesInThreadDbCmd(Context context, Params params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage, String> dao) throws SQLException {
        // Passing false makes both orderings descending; _id only breaks ties inside each is_new
        // group, and the limit is applied after that ordering.
        QueryBuilder<MailMessage, String> queryBuilder = dao.queryBuilder().orderBy("is_new", false).orderBy("_id", false).limit(((long) (getParams().limit)));
        applyFilter(queryBuilder.where());
        return new AsyncDbHandler.CommonResponse<>(queryBuilder.query());
    }

    /**
     * Called with the query's WHERE clause before the query runs; anything added here is combined
     * with the ordering and limit set in request.
     */
    protected void applyFilter(Where<MailMessage, String> where) throws SQLException {
        where.eq("account", getParams().account).and().eq("mail_thread_id", getParams().threadId);
    }

    public static class Params {
        private final String account;
        private final String threadId;
        private final int limit;

        public Params(String account, String threadId, int limit) {
            this.account = account;
            this.threadId = threadId;
            this.limit = limit;
        }

        public String getAccount() {
            return account;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Params params = (Params) o;

            // Equality includes the limit, so two requests for the same thread with different
            // limits are treated as different parameter objects.
            return limit == params.limit && account.equals(params.account) && threadId.equals(params.threadId);
        }

        @Override
        public int hashCode() {
            int result = account.hashCode();
            result = 31 * result + threadId.hashCode();
            result = 31 * result + limit;
            return result;
        }
    }
}
