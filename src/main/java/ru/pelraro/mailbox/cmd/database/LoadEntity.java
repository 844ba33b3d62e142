/*
 * Base for commands that load one entity of type P by an account-scoped id. request runs the query
 * that a subclass builds in buildQuery and takes its first row. When no row matches, it uses
 * createDefault instead, so the response carries either the first match or the subclass default.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;

public abstract class LoadEntity<ID extends Comparable<ID>, P> extends AbstractDaoCommand<AccountIdParams<ID>, P, Integer> {

    public LoadEntity(Context context, Class<P> daoClass, AccountIdParams<ID> params) {
        super(context, daoClass, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<P, Integer> request(Dao<P, Integer> daoType) throws SQLException {
        List<P> query = daoType.query(buildQuery(daoType).prepare());
        // Rows after the first are ignored.
        P data = query.size() == 0 ? createDefault() : query.get(0);
        return new AsyncDbHandler.CommonResponse<P, Integer>(data);
    }

    protected abstract P createDefault();

    protected abstract QueryBuilder<P, Integer> buildQuery(Dao<P, Integer> daoType) throws SQLException;
}
