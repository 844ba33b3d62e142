/*
 * Loads thread representations for one folder, newest date first and capped at the limit in the
 * parameters. Rows are kept only if the subquery from the inherited
 * buildThreadsWithRepresentation, built from the parameters' tag, yields a row for them. Params
 * extends AccountIdParams with the folder id as its value, and it adds the limit to equality and
 * hashing.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class SelectThreadsInFolderDbCmd extends BaseThreadsAndMailsDbCmd<SelectThreadsInFolderDbCmd.Params, MailThreadRepresentation, Integer> {
    public SelectThreadsInFolderDbCmd(Context context, Params params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // The builder's call order does not change the SQL: ORDER BY date DESC runs before LIMIT,
        // so the limit keeps the newest rows.
        QueryBuilder<MailThreadRepresentation, Integer> queryBuilder = dao.queryBuilder()
                .limit((long) getParams().getLimit())
                .orderBy("date", false);
        // The folder id passed to Params as the value of AccountIdParams is matched against
        // folder_id.
        Where<MailThreadRepresentation, Integer> where = queryBuilder.where().eq("folder_id", getParams().getValue());
        where.and()
                .exists(buildThreadsWithRepresentation(getParams().getTag()));
        List<MailThreadRepresentation> representations = queryBuilder.query();
        return new AsyncDbHandler.CommonResponse<>(representations);
    }

    /**
     * The folder id and tag go to AccountIdParams; only the limit is held here.
     */
    public static class Params extends AccountIdParams<Long> {
        private final int mLimit;

        public Params(Long folderId, String tag, int limit) {
            super(folderId, tag);
            mLimit = limit;
        }

        public int getLimit() {
            return mLimit;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // The superclass check runs first, so folder id and tag must match before the limits
            // are compared.
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            return mLimit == params.mLimit;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + mLimit;
            return result;
        }
    }
}
