package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;

/**
 * Loads the stored filters of an account in their order.
 */
@ExecutionPool(pool = "DATABASE")
public class GetFiltersCommand extends AbstractDaoCommand<String, Filter, Integer> {

    public GetFiltersCommand(Context context, String account) {
        super(context, Filter.class, account);
    }

    @Override
    public AsyncDbHandler.CommonResponse<Filter, Integer> request(Dao<Filter, Integer> dao) throws SQLException {
        return new AsyncDbHandler.CommonResponse<Filter, Integer>(dao.queryBuilder().orderBy("order_index", true)
                .where().eq(Filter.COL_NAME_ACCOUNT, getParams()).query());
    }
}
