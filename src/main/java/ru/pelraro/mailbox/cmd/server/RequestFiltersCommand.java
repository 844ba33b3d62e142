package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the server side filters of the account: the body's "filters" are objects as
 * AddFilterCommand sends them, with their "id" and "enabled" state; each sender becomes a "from"
 * condition of the filter.
 */
@ApiPath({"api", "v1", "filters"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "RequestFiltersCommand")
public class RequestFiltersCommand extends AbstractGzipCommand<RequestFiltersCommand.Params, List<Filter>> {

    public RequestFiltersCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected List<Filter> onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONArray filtersJson = new JSONObject(response.getText()).getJSONObject("body").getJSONArray("filters");
            List<Filter> filters = new ArrayList<Filter>();
            for (int i = 0; i < filtersJson.length(); i++) {
                JSONObject json = filtersJson.getJSONObject(i);
                Filter filter = new Filter(getLogin(), json.getString("id"), json.getLong("folder"), null,
                        json.optBoolean("read"), json.optBoolean("enabled", true));
                List<FilterCondition> conditions = new ArrayList<FilterCondition>();
                JSONArray froms = json.optJSONArray("from");
                for (int j = 0; froms != null && j < froms.length(); j++) {
                    conditions.add(new FilterCondition("from", froms.getString(j), filter));
                }
                filter.setConditions(conditions);
                filter.setOrderIndex(i);
                filters.add(filter);
            }
            return filters;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandEmailParams {
        public Params(MailboxContext context) {
            super(context);
        }
    }
}
