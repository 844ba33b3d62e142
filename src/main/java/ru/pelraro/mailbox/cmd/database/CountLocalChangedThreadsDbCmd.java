/*
 * Counts thread representations that have any change bit set and belong to the threads that
 * selectThreadIds returns for the folder in Params. The count comes from a single countOf query
 * and is narrowed to int for the response.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * таблицы: mail_thread_representation
 */

public class CountLocalChangedThreadsDbCmd extends BaseThreadsDbCmd<CountLocalChangedThreadsDbCmd.Params> {

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(
            Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // ne("changes", 0) counts a row with any bit set: a value of 4 or 5 counts, 0 does not.
        // The in clause uses the selectThreadIds result as its value source.
        long changedThreadsCount = dao.queryBuilder().where()
                .ne("changes", 0).
                        and().in("mail_thread",
                        selectThreadIds(getParams().folderId)).countOf();

        return new AsyncDbHandler.CommonResponse<>((int) changedThreadsCount);
    }

    protected CountLocalChangedThreadsDbCmd() {
        super(null, null);
    }

    public static class Params {
        private String folderId;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Params params = (Params) o;

            return folderId.equals(params.folderId);

        }

        @Override
        public int hashCode() {
            return folderId.hashCode();
        }
    }
}
