/*
 * Clears the given change bits in the changes column of selected thread representation rows with
 * one UPDATE and no prior read. The bitmask value is complemented and ANDed into the column in
 * SQL, and the UPDATE is limited to rows whose _id is in the given set. The number of updated rows
 * becomes the response. The column expression is built in a separate protected method, so callers
 * can attach a different WHERE clause.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * таблицы: mail_thread_representation
 * изменяем : mail_thread_representation.changes (set off bit for #changesBitmask)
 */

public class ClearThreadsMarksDbCmd extends BaseThreadsDbCmd<ClearThreadsMarksDbCmd.Params> {

    public ClearThreadsMarksDbCmd(Context context, Params params) {
        super(context, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(
            Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        return new AsyncDbHandler.CommonResponse<>(updateThreadMarks(dao));
    }

    private int updateThreadMarks(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        final UpdateBuilder<MailThreadRepresentation, Integer> updateBuilder = buildClearMarksUpdate(dao);

        // The WHERE clause is added after the column expression, on the same builder. Only the
        // listed representation ids are updated.
        updateBuilder.where().in("_id", getParams().threadIds);

        return updateBuilder.update();
    }

    protected UpdateBuilder<MailThreadRepresentation, Integer> buildClearMarksUpdate(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        final UpdateBuilder<MailThreadRepresentation, Integer> updateBuilder = dao.updateBuilder();
        // For example, a bitmask value of 4 complements to -5, whose only cleared bit is 4. A
        // stored value of 6 then becomes 6 & -5 = 2, so bit 4 is cleared and the other bits are
        // kept.
        final int clearLevelMask = ~getParams().changesBitmask.getValue();

        updateBuilder.updateColumnExpression("changes",
                String.format("%s & %d",
                        updateBuilder.escapeColumnName("changes"),
                        clearLevelMask));
        return updateBuilder;
    }

    public static class Params {
        private final Collection<Integer> threadIds;
        private final ChangesBitmask changesBitmask;

        public Params(Collection<Integer> threadIds, ChangesBitmask changesBitmask) {
            // Copying into a HashSet drops duplicates and order. So ids [3,1,3] and [1,3] give
            // equal Params and the same IN list.
            this.threadIds = new HashSet<>(threadIds);
            this.changesBitmask = changesBitmask;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Params params = (Params) o;

            if (!threadIds.equals(params.threadIds)) {
                return false;
            }
            return changesBitmask.equals(params.changesBitmask);

        }

        @Override
        public int hashCode() {
            int result = threadIds.hashCode();
            result = 31 * result + changesBitmask.hashCode();
            return result;
        }
    }
}
