package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Ends the account's sessions on its other devices; the service keeps the one that asks.
 */
@ApiPath({"api", "v1", "user", "sessions", "terminate"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "TerminateSessions")
public class TerminateSessionsCommand extends PostEncodedCommand<TerminateSessionsCommand.Params, AppsFlyerParams> {

    public TerminateSessionsCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response response) {
        return new AppsFlyerParams();
    }

    public static class Params extends ServerCommandEmailParams {
        public Params(MailboxContext context) {
            super(context);
        }
    }
}
