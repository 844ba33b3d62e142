package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks for the phone bound to the account, to confirm it: the answer gives the phone ("phone"),
 * the id of the way a code is sent ("door_id") and how many sends are left ("transport_limit").
 */
@ApiPath({"api", "v1", "user", "phones", "check"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "CheckPhoneCommand")
public class CheckPhoneCommand extends PostEncodedCommand<DeleteAccountCommand.Params, DeleteAccountCommand.DeleteAccountResult> {

    public CheckPhoneCommand(Context context, DeleteAccountCommand.Params params) {
        super(context, params);
    }

    @Override
    protected ResponseProcessor getResponseProcessor(Response response, CommandProtocol.ApiFactory factory, ResponseDelegate delegate) {
        return new ExpandedTornadoResponseProcessor(response, delegate);
    }

    @Override
    protected DeleteAccountCommand.DeleteAccountResult onPostExecuteRequest(Response response) throws PostExecuteException {
        org.json.JSONObject body = ExpandedTornadoResponseProcessor.bodyOf(response);
        return new DeleteAccountCommand.DeleteAccountResult(body.optString("phone", null), body.optInt("door_id"), body.optInt("transport_limit"));
    }

    /**
     * The token that proves the phone was confirmed.
     */
    public static class Result {
        private final String mToken;

        public Result(String token) {
            mToken = token;
        }

        public String getToken() {
            return mToken;
        }
    }
}
