package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;

/**
 * Stores the account's filter list loaded from the server. The list is the whole set and small,
 * so the account's stored filters and their conditions are replaced by it.
 */
@ExecutionPool(pool = "DATABASE")
public class MergeFilters extends AbstractDaoCommand<MergeChunkToDb.MergeChunkParams<Filter>, Filter, Integer> {

    public MergeFilters(Context context, MergeChunkToDb.MergeChunkParams<Filter> params) {
        super(context, Filter.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<Filter, Integer> request(final Dao<Filter, Integer> dao) throws SQLException {
        // AsyncDbHandler runs each request in one transaction; a nested one is never ended by
        // ORMLite 5.1 on Android, and keeps the database locked for every other thread
        return replaceFilters(dao);
    }

    private AsyncDbHandler.CommonResponse<Filter, Integer> replaceFilters(Dao<Filter, Integer> dao) throws SQLException {
        String account = getParams().getAccount();
        Dao<FilterCondition, Integer> conditionDao = getDao(FilterCondition.class);
        ChangeTracker<Filter> tracker = new ChangeTracker<Filter>();

        QueryBuilder<Filter, Integer> storedFilters = dao.queryBuilder();
        storedFilters.selectColumns("id").where().eq(Filter.COL_NAME_ACCOUNT, account);
        DeleteBuilder<FilterCondition, Integer> deleteConditions = conditionDao.deleteBuilder();
        deleteConditions.where().in(FilterCondition.COL_NAME_FILTER, storedFilters);
        deleteConditions.delete();
        // deleted as objects, so they leave the object cache too (a delete builder leaves them there)
        tracker.removedRows(dao.delete(dao.queryForEq(Filter.COL_NAME_ACCOUNT, account)));

        List<Filter> filters = new ArrayList<Filter>(getParams().getItems());
        for (int i = 0; i < filters.size(); i++) {
            Filter filter = filters.get(i);
            List<FilterCondition> conditions = new ArrayList<FilterCondition>(filter.getConditions());
            filter.setAccountName(account);
            dao.create(filter);
            for (FilterCondition condition : conditions) {
                conditionDao.create(new FilterCondition(condition.getName(), condition.getValue(), filter));
            }
            tracker.added(filter, new InsertPosition(i));
        }
        return new AsyncDbHandler.CommonResponse<Filter, Integer>(filters, filters.size(), tracker);
    }
}
