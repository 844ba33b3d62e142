package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks to bind a new phone to the account, with the token of the confirmed old one: the server
 * sends a code to the new phone and answers as TokensSendCommand does.
 */
@ApiPath({"api", "v1", "user", "phones", "change"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "ChangePhoneCommand")
public class ChangePhoneCommand extends PostEncodedCommand<ChangePhoneCommand.Params, ChangePhoneCommand.ChangePhoneResult> {

    public ChangePhoneCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected ResponseProcessor getResponseProcessor(Response response, CommandProtocol.ApiFactory factory, ResponseDelegate delegate) {
        return new ExpandedTornadoResponseProcessor(response, delegate);
    }

    @Override
    protected ChangePhoneResult onPostExecuteRequest(Response response) throws PostExecuteException {
        TokensSendCommand.TokensSendResult sent = TokensSendCommand.TokensSendResult.parse(response);
        return new ChangePhoneResult(sent.getRegToken(), sent.getCodeLength(), sent.getWaitSeconds());
    }

    /**
     * The token of the confirmed old phone and the new phone.
     */
    public static class Params extends ServerCommandEmailParams {
        @Param(httpMethod = HttpMethod.POST, headerName = "token")
        private final String mToken;
        @Param(httpMethod = HttpMethod.POST, headerName = "phone")
        private final String mPhone;

        public Params(MailboxContext context, String token, String phone) {
            super(context);
            mToken = token;
            mPhone = phone;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            return (mToken != null ? mToken.equals(params.mToken) : params.mToken == null)
                    && (mPhone != null ? mPhone.equals(params.mPhone) : params.mPhone == null);
        }

        @Override
        public int hashCode() {
            return 31 * (31 * super.hashCode() + (mToken != null ? mToken.hashCode() : 0)) + (mPhone != null ? mPhone.hashCode() : 0);
        }
    }

    /**
     * The token of the new phone's confirmation, the length of its code and the seconds to wait.
     */
    public static class ChangePhoneResult extends TokensSendCommand.TokensSendResult {
        public ChangePhoneResult(String regToken, int codeLength, int waitSeconds) {
            super(regToken, codeLength, waitSeconds);
        }
    }
}
