/*
 * Saves the thread grouping setting by posting to the helpers update endpoint and returns the
 * state the server confirms. Params fixes helper index 63 and builds the update JSON once in its
 * constructor from the enable flag. parseResponse accepts only a status 200 reply whose body
 * echoes that index and returns its state, throwing PostExecuteException otherwise.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

@ApiPath(path = {"api", "v1", "helpers", "update"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
public class ThreadsSettingsSaveServerCommand extends PostEncodedCommand {
    public static class Params extends ServerCommandEmailParams {

        @Param(method = HttpMethod.POST, key = "index")
        private static final int HELPER_INDEX = 63;

        /**
         * Not sent directly: it is only encoded into mUpdateInfo and exposed through
         * isThreadsEnabled.
         */
        private final boolean mEnableThreads;

        @Param(method = HttpMethod.POST, key = "update")
        private final String mUpdateInfo;

        public Params(MailboxContext mailboxContext, boolean mEnableThreads) {
            super(mailboxContext);
            this.mEnableThreads = mEnableThreads;
            // Must run after mEnableThreads is assigned, since getUpdateInfo reads it. The string
            // is built once and never rebuilt.
            mUpdateInfo = getUpdateInfo();
        }

        private String getUpdateInfo() {
            // For an enabled setting the payload holds state true, time true and an empty count
            // object, while disabled differs only in state false.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("state", mEnableThreads);
                jsonObject.put("time", true);
                jsonObject.put("count", new JSONObject());
                return jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                // On a JSON failure the update value becomes an empty string instead of the error
                // propagating to the caller.
                return "";
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ThreadsSettingsSaveServerCommand.Params)) return false;
            if (!super.equals(o)) return false;

            ThreadsSettingsSaveServerCommand.Params params = (ThreadsSettingsSaveServerCommand.Params) o;

            return mEnableThreads == params.mEnableThreads
                    && !(mUpdateInfo != null ? !mUpdateInfo.equals(params.mUpdateInfo) : params.mUpdateInfo != null);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // HELPER_INDEX is the same constant for every instance, so this step shifts all hashes
            // equally and does not distinguish params.
            result = 31 * result + HELPER_INDEX;
            result = 31 * result + (mUpdateInfo != null ? mUpdateInfo.hashCode() : 0);
            result = 31 * result + (mEnableThreads ? 1 : 0);
            return result;
        }

        public boolean isThreadsEnabled() {
            return mEnableThreads;
        }
    }

    public ThreadsSettingsSaveServerCommand(Context context, Params params) {
        super(context, params);
    }

    @NonNull
    protected Boolean parseResponse(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        try {
            JSONObject jsonObject = new JSONObject(response.getText());
            // A missing status, a status other than 200, or a body index other than 63 all reach
            // the plain throw below. The returned value is the server's state, which can differ
            // from the requested flag.
            if (jsonObject.has("status") && jsonObject.getInt("status") == 200) {
                JSONObject body = jsonObject.getJSONObject("body");
                if (body.getInt("index") == Params.HELPER_INDEX) {
                    return body.getBoolean("state");
                }
            }
            throw new NetworkCommand.PostExecuteException();
        } catch (JSONException e) {
            // JSON errors such as a missing body or state are logged here and then rethrown
            // wrapped.
            e.printStackTrace();
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return parseResponse(response);
    }
}
