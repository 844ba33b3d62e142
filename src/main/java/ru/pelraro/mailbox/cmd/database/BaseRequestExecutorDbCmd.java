/*
 * Base for DAO commands that hand query execution to a helper object. request gives the helper the
 * DAO and the Where clause from the subclass's buildWhere, then returns whatever the helper's
 * executeQuery produces.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;

public abstract class BaseRequestExecutorDbCmd<P, T, ID, B extends StatementBuilder<T, ID>> extends AbstractDaoCommand<P, T, ID> {

    private final AbstractWhereRequest<T, ID, B> queryHelper;

    public BaseRequestExecutorDbCmd(Context context, Class<T> clazz, P params,
            AbstractWhereRequest<T, ID, B> queryHelper) {
        super(context, clazz, params);
        this.queryHelper = queryHelper;
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, ID> request(Dao<T, ID> dao)
            throws SQLException {
        // applyQuery runs first so the helper already has its DAO and Where clause when
        // executeQuery is called.
        applyQuery(dao);
        return queryHelper.executeQuery();
    }

    protected void applyQuery(Dao<T, ID> dao) throws SQLException {
        queryHelper.setDao(dao);
        queryHelper.setWhere(buildWhere());
    }

    /**
     * Subclasses return the filter to apply; it is rebuilt on every request call.
     */
    protected abstract Where<T, ID> buildWhere() throws SQLException;
}
