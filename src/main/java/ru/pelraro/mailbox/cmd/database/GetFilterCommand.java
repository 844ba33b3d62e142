package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;

/**
 * Loads one stored filter (value: its server id, tag: its account); the response has no item
 * when there is no such filter.
 */
@ExecutionPool(pool = "DATABASE")
public class GetFilterCommand extends AbstractDaoCommand<AccountIdParams<String>, Filter, Integer> {

    public GetFilterCommand(Context context, AccountIdParams<String> params) {
        super(context, Filter.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<Filter, Integer> request(Dao<Filter, Integer> dao) throws SQLException {
        Filter filter = dao.queryBuilder().where().eq(Filter._ID, getParams().getValue())
                .and().eq(Filter.COL_NAME_ACCOUNT, getParams().getTag()).queryForFirst();
        return new AsyncDbHandler.CommonResponse<Filter, Integer>(filter, filter != null ? 1 : 0);
    }
}
