/*
 * Selects representations of one account's threads whose changes value shares at least one bit
 * with the given bitmask. The thread restriction is an IN subquery from getThreadIdsQuery, and the
 * bit test is a raw comparison on changes.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class SelectLocalChangedThreadsDbCmd extends BaseThreadsDbCmd<SelectLocalChangedThreadsDbCmd.Params> {

    public SelectLocalChangedThreadsDbCmd(Context context, Params params) {
        super(context, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        int bitmaskValue = getParams().bitmask.getValue();
        final QueryBuilder<MailThreadRepresentation, Integer> builder = dao.queryBuilder();
        List<MailThreadRepresentation> threadRepresentations = builder.where()
            .in("mail_thread", getThreadIdsQuery(getParams().accountName))
            .and()
            .rawComparison("changes", String.format(" & %d <> ", bitmaskValue), 0)
            .query();
        return new AsyncDbHandler.CommonResponse<>(threadRepresentations);
    }

    public static class Params {
        private final String accountName;
        private final ChangesBitmask bitmask;

        public Params(String accountName, ChangesBitmask bitmask) {
            this.accountName = accountName;
            this.bitmask = bitmask;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Params params = (Params) o;

            return bitmask.equals(params.bitmask) && accountName.equals(params.accountName);
        }

        /**
         * The hash uses the mask's integer value. Both fields must be non-null, because equals and
         * hashCode dereference them.
         */
        @Override
        public int hashCode() {
            int result = accountName.hashCode();
            result = 31 * result + bitmask.getValue();
            return result;
        }
    }
}
