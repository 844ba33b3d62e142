package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Starts the deletion of the account: the server sends a code to the account's phone and answers
 * with the token the code is confirmed with ("reg_token"), the length of the code ("code_length")
 * and the seconds to wait before another code ("wait_seconds").
 */
@ApiPath({"api", "v1", "user", "delete"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "DeleteAccountCommand")
public class DeleteAccountCommand extends PostEncodedCommand<DeleteAccountCommand.Params, DeleteAccountCommand.DeleteAccountResult> {

    public DeleteAccountCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected ResponseProcessor getResponseProcessor(Response response, CommandProtocol.ApiFactory factory, ResponseDelegate delegate) {
        return new ExpandedTornadoResponseProcessor(response, delegate);
    }

    @Override
    protected DeleteAccountResult onPostExecuteRequest(Response response) throws PostExecuteException {
        org.json.JSONObject body = ExpandedTornadoResponseProcessor.bodyOf(response);
        return new DeleteAccountResult(body.optString("reg_token", null), body.optInt("code_length"), body.optInt("wait_seconds"));
    }

    /**
     * The account the request is about.
     */
    public static class Params extends ServerCommandEmailParams {
        public Params(MailboxContext context) {
            super(context);
        }
    }

    /**
     * The answer of a request that sends a code to the account's phone (the deletion, the phone
     * check): the registration token, the code length and the wait, also as value, first and
     * second.
     */
    public static class DeleteAccountResult {
        private final String mValue;
        private final int mFirst;
        private final int mSecond;

        public DeleteAccountResult(String value, int first, int second) {
            mValue = value;
            mFirst = first;
            mSecond = second;
        }

        public String getValue() {
            return mValue;
        }

        public int getFirst() {
            return mFirst;
        }

        public int getSecond() {
            return mSecond;
        }

        public String getRegTokenId() {
            return mValue;
        }

        public int getCodeLength() {
            return mFirst;
        }

        public int getCodeWait() {
            return mSecond;
        }
    }
}
