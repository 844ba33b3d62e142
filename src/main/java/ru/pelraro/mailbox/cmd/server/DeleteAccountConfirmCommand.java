package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Sends the code the user got on the phone to confirm a step: here the deletion of the account.
 * Subclasses confirm other steps under their own paths and read their own results.
 */
@ApiPath({"api", "v1", "user", "delete", "confirm"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "DeleteAccountConfirm")
public abstract class DeleteAccountConfirmCommand<P extends DeleteAccountConfirmCommand.Params, T> extends PostEncodedCommand<P, T> {

    public DeleteAccountConfirmCommand(Context context, P params) {
        super(context, params);
    }

    @Override
    protected ResponseProcessor getResponseProcessor(Response response, CommandProtocol.ApiFactory factory, ResponseDelegate delegate) {
        return new ExpandedTornadoResponseProcessor(response, delegate);
    }

    /**
     * The token of the step to confirm ("reg_token", as the step's answer gave it) and the code
     * the user got.
     */
    public static class Params extends ServerCommandEmailParams {
        @Param(httpMethod = HttpMethod.POST, headerName = "reg_token")
        private final String mToken;
        @Param(httpMethod = HttpMethod.POST, headerName = "code")
        private final String mCode;

        public Params(MailboxContext context, String token, String code) {
            super(context);
            mToken = token;
            mCode = code;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            return (mToken != null ? mToken.equals(params.mToken) : params.mToken == null)
                    && (mCode != null ? mCode.equals(params.mCode) : params.mCode == null);
        }

        @Override
        public int hashCode() {
            int result = 31 * super.hashCode() + (mToken != null ? mToken.hashCode() : 0);
            return 31 * result + (mCode != null ? mCode.hashCode() : 0);
        }
    }
}
