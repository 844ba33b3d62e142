package ru.pelraro.auth.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;

/**
 * A request to the own auth service whose answer is a JSON object {"status": ..., "body": ...};
 * only a status "ok" (any case) counts as success.
 */
public abstract class OkResultCommand extends PostRequest<Object, Object> {

    protected OkResultCommand(Context context, Object params, ApiSettings hostProvider) {
        super(context, params, hostProvider);
    }

    /**
     * The parsed answer; a status other than "ok" or a body that is no JSON object fails.
     */
    protected OkResult getOkResult(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        OkResult result = OkResult.parse(response.getText());
        if (!result.isOk()) {
            throw new NetworkCommand.PostExecuteException("status " + result.getValue());
        }
        return result;
    }

    /**
     * The status value of an answer and its body.
     */
    public static class OkResult {
        private final String mValue;
        private Object mData;

        public OkResult(String value) {
            mValue = value;
        }

        static OkResult parse(String text) throws NetworkCommand.PostExecuteException {
            try {
                JSONObject json = new JSONObject(text);
                OkResult result = new OkResult(json.optString("status", null));
                result.setData(json.opt("body"));
                return result;
            } catch (JSONException e) {
                throw new NetworkCommand.PostExecuteException(e);
            }
        }

        public String getValue() {
            return mValue;
        }

        public boolean isOk() {
            return "ok".equalsIgnoreCase(mValue);
        }

        public Object getData() {
            return mData;
        }

        public void setData(Object data) {
            mData = data;
        }
    }
}
