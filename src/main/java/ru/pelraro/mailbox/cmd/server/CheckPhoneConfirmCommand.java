package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Confirms the account's phone with the code sent to it; the answer's "token" proves the
 * confirmation to the next step.
 */
@ApiPath({"api", "v1", "user", "phones", "check", "confirm"})
@LogConfig(logLevel = Level.D, logTag = "CheckPhoneConfirm")
public class CheckPhoneConfirmCommand extends DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, CheckPhoneCommand.Result> {

    public CheckPhoneConfirmCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CheckPhoneCommand.Result onPostExecuteRequest(Response response) throws PostExecuteException {
        return new CheckPhoneCommand.Result(ExpandedTornadoResponseProcessor.bodyOf(response).optString("token", null));
    }
}
