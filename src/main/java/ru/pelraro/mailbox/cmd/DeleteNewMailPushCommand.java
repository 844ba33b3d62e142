/*
 * Database request that deletes NewMailPush rows matching a where clause on an ORMLite
 * DeleteBuilder. It supplies the builder and query hooks of the AbstractWhereRequest base:
 * createBuilder obtains the builder from the Dao, and runQuery runs the prepared delete.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.StatementBuilder;

import java.sql.SQLException;
import java.util.ArrayList;

import ru.pelraro.mailbox.cmd.database.AbstractWhereRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.push.NewMailPush;

public final class DeleteNewMailPushCommand extends AbstractWhereRequest<NewMailPush, String, DeleteBuilder<NewMailPush, String>> {

    @Override
    protected AsyncDbHandler.CommonResponse runQuery(DeleteBuilder<NewMailPush, String> builder) throws SQLException {
        return executeDelete((DeleteBuilder) builder);
    }

    @Override
    protected DeleteBuilder<NewMailPush, String> createBuilder() {
        return createDeleteBuilder();
    }

    protected DeleteBuilder<NewMailPush, String> createDeleteBuilder() {
        return getDao().deleteBuilder();
    }

    protected AsyncDbHandler.CommonResponse<NewMailPush, String> executeDelete(DeleteBuilder<NewMailPush, String> builder) throws SQLException {
        int delete = getDao().delete(builder.prepare());
        // The response carries an empty entity list and the count of deleted rows, since a delete
        // returns no entities.
        return new AsyncDbHandler.CommonResponse<NewMailPush, String>(new ArrayList<NewMailPush>(), delete, null);
    }
}
