/*
 * Loads NewMailPush rows newest first: createBuilder supplies a query builder ordered by the time
 * column with ascending set to false, and runQuery runs the prepared query and wraps the list in a
 * CommonResponse. The cast in runQuery holds because createBuilder in this class always returns a
 * QueryBuilder.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.AbstractWhereRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.push.NewMailPush;

public final class CollectingDbCallback extends AbstractWhereRequest {

    @Override
    protected AsyncDbHandler.CommonResponse runQuery(StatementBuilder builder) throws SQLException {
        return queryNewMailPushes((QueryBuilder) builder);
    }

    @Override
    protected StatementBuilder createBuilder() {
        return createOrderedQueryBuilder();
    }

    protected QueryBuilder<NewMailPush, String> createOrderedQueryBuilder() {
        return getDao().queryBuilder().orderBy("time", false);
    }

    protected AsyncDbHandler.CommonResponse<NewMailPush, String> queryNewMailPushes(QueryBuilder<NewMailPush, String> queryBuilder) throws SQLException {
        List<NewMailPush> pushes = getDao().query(queryBuilder.prepare());
        return new AsyncDbHandler.CommonResponse<>(pushes);
    }
}
