package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Starts the deletion of the account: the server answers with the phone the confirmation goes to
 * ("phone"), the id of the way it is sent ("door_id") and how many sends are left
 * ("transport_limit").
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
        return DeleteAccountResult.parse(response);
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
     * The phone as value, the door id as first and the transport limit as second.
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

        static DeleteAccountResult parse(Response response) throws PostExecuteException {
            org.json.JSONObject body = ExpandedTornadoResponseProcessor.bodyOf(response);
            return new DeleteAccountResult(body.optString("phone", null), body.optInt("door_id"), body.optInt("transport_limit"));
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
    }
}
