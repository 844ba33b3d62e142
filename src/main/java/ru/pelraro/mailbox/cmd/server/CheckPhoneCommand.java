package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks to confirm the phone bound to the account: the server sends a code to it and answers as
 * DeleteAccountCommand does, with the token the code is confirmed with ("reg_token"), the length
 * of the code ("code_length") and the seconds to wait before another code ("wait_seconds").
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
        return new DeleteAccountCommand.DeleteAccountResult(body.optString("reg_token", null), body.optInt("code_length"), body.optInt("wait_seconds"));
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
