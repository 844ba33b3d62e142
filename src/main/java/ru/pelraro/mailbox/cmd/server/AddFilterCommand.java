package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Creates a server side mail filter from FilterParameters. The filter goes in the POST field
 * "filter" as {"from": [senders], "folder": target folder, "read": mark as read,
 * "apply_to": [folders]}; the answer's body holds the new filter's "id". A refusal (status 400)
 * becomes an ERROR with the server's "error" word, e.g. "over_limit".
 */
@ApiPath({"api", "v1", "filters", "add"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "AddFilterCommand")
public class AddFilterCommand extends PostEncodedCommand<AddFilterCommand.Params, AddFilterCommand.Result> {

    public AddFilterCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return new TornadoDelegate() {
            @Override
            protected CommandStatus<?> onBadRequest(JSONObject object) {
                String error = object == null ? null : object.optString("error", null);
                return error != null ? new CommandStatus.ERROR<String>(error) : super.onBadRequest(object);
            }
        };
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(response.getText()).optJSONObject("body");
            return new Result(body == null ? null : body.optString("id", null));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    /**
     * The filter and, for an edit, the id of the filter it replaces.
     */
    public static class Params extends ServerCommandEmailParams {

        @Param(httpMethod = HttpMethod.POST, headerName = "filter", getterName = "getFilterJson")
        private final FilterParameters mFilterParameters;
        private final String mFilterId;

        public Params(MailboxContext mailboxContext, FilterParameters filterParameters) {
            this(mailboxContext, filterParameters, null);
        }

        public Params(MailboxContext mailboxContext, FilterParameters filterParameters, String filterId) {
            super(mailboxContext);
            mFilterParameters = filterParameters;
            mFilterId = filterId;
        }

        public String getFilterId() {
            return mFilterId;
        }

        public String getFilterJson() {
            return buildFilter().toString();
        }

        protected JSONObject buildFilter() {
            JSONObject filter = new JSONObject();
            try {
                filter.put("from", new JSONArray(mFilterParameters.getFroms()));
                filter.put("folder", mFilterParameters.getMoveFolderId());
                filter.put("read", mFilterParameters.isMarkAsRead());
                JSONArray folders = new JSONArray();
                for (Long folder : mFilterParameters.getApplyToFolders()) {
                    folders.put(folder);
                }
                filter.put("apply_to", folders);
            } catch (JSONException e) {
                throw new IllegalStateException("Can't build filter", e);
            }
            return filter;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            return getFilterJson().equals(params.getFilterJson())
                    && (mFilterId != null ? mFilterId.equals(params.mFilterId) : params.mFilterId == null);
        }

        @Override
        public int hashCode() {
            int result = 31 * super.hashCode() + getFilterJson().hashCode();
            return 31 * result + (mFilterId != null ? mFilterId.hashCode() : 0);
        }
    }

    /**
     * The id the server gave the filter.
     */
    public static class Result {
        private final String mId;

        public Result(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
