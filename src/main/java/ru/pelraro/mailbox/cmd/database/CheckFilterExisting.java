/*
 * Finds which sender addresses from the given filter parameters already appear as a from-condition
 * in a saved filter of the account. request loads the account's filters once and checks each
 * sender against them with matchesFrom. The response wraps the list of matching addresses, not
 * filter rows.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;

@ExecutionPool(pool = "DATABASE")
public class CheckFilterExisting extends AbstractDaoCommand<CheckFilterExisting.CheckFilterParams, Filter, Integer> {
    public CheckFilterExisting(Context context, CheckFilterParams params) {
        super(context, Filter.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<Filter, Integer> request(Dao<Filter, Integer> dao) throws SQLException {
        List<String> result = new ArrayList<String>();
        List<Filter> filterList = dao.queryBuilder().where().eq("account", getParams().account).query();
        for (String from : getParams().filterParameters.getFroms()) {
            for (Filter filter : filterList) {
                if (matchesFrom(from, filter)) {
                    result.add(from);
                    // Stopping at the first matching filter adds each entry of getFroms at most
                    // once.
                    break;
                }
            }
        }
        return new AsyncDbHandler.CommonResponse<Filter, Integer>((Object) result);
    }

    private boolean matchesFrom(String from, Filter filter) {
        for (FilterCondition condition : filter.getFrom()) {
            // Values are compared exactly with equals, so any difference in case or spacing counts
            // as a different sender.
            if (condition.isFrom() && from.equals(condition.getValue())) {
                // With no excluded id, any equal from-condition matches; otherwise the filter
                // whose id equals excludedFilterId is ignored.
                if (getParams().excludedFilterId == null) {
                    return true;
                } else {
                    if (!getParams().excludedFilterId.equals(filter.getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static class CheckFilterParams {
        private final FilterParameters filterParameters;
        private final String account;
        /**
         * Id of a filter to leave out of the check; null means every filter of the account is
         * checked.
         */
        @Nullable
        private final String excludedFilterId;

        public CheckFilterParams(String account, FilterParameters parameters, @Nullable String excludedFilter) {
            this.filterParameters = parameters;
            this.account = account;
            excludedFilterId = excludedFilter;
        }
    }
}
