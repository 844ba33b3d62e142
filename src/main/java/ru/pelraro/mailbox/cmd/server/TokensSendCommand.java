package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks the server to send a confirmation code to a phone (by a call) for one step: the deletion of
 * the account, the check of its phone or the change to a new phone. The answer gives the token of
 * the confirmation ("reg_token"), the length of the code ("code_length") and how long to wait
 * before asking again ("wait_seconds").
 */
@ApiPath({"api", "v1", "user", "phones", "call"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "TokensSendCommand")
public class TokensSendCommand extends PostEncodedCommand<TokensSendCommand.Params, TokensSendCommand.TokensSendResult> {

    public TokensSendCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected ResponseProcessor getResponseProcessor(Response response, CommandProtocol.ApiFactory factory, ResponseDelegate delegate) {
        return new ExpandedTornadoResponseProcessor(response, delegate);
    }

    @Override
    protected TokensSendResult onPostExecuteRequest(Response response) throws PostExecuteException {
        return TokensSendResult.parse(response);
    }

    /**
     * The step a code is asked for.
     */
    public enum Target {
        DELETE_ACCOUNT("delete_account"),
        CHECK_PHONE("check_phone"),
        CHANGE_PHONE("change_phone");

        private final String mValue;

        Target(String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    public static class Params extends ServerCommandEmailParams {
        @Param(httpMethod = HttpMethod.POST, headerName = "tokens_id")
        private final String mTokensId;
        @Param(httpMethod = HttpMethod.POST, headerName = "target")
        private final Target mTarget;
        @Param(httpMethod = HttpMethod.POST, headerName = "phone")
        private final String mPhone;

        public Params(MailboxContext context, String tokensId, Target target, String phone) {
            super(context);
            mTokensId = tokensId;
            mTarget = target;
            mPhone = phone;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            return mTarget == params.mTarget
                    && (mTokensId != null ? mTokensId.equals(params.mTokensId) : params.mTokensId == null)
                    && (mPhone != null ? mPhone.equals(params.mPhone) : params.mPhone == null);
        }

        @Override
        public int hashCode() {
            int result = 31 * super.hashCode() + (mTokensId != null ? mTokensId.hashCode() : 0);
            result = 31 * result + (mTarget != null ? mTarget.hashCode() : 0);
            return 31 * result + (mPhone != null ? mPhone.hashCode() : 0);
        }
    }

    /**
     * The token of the confirmation, the length of the code and the seconds to wait.
     */
    public static class TokensSendResult {
        private final String mRegToken;
        private final int mCodeLength;
        private final int mWaitSeconds;

        public TokensSendResult(String regToken, int codeLength, int waitSeconds) {
            mRegToken = regToken;
            mCodeLength = codeLength;
            mWaitSeconds = waitSeconds;
        }

        static TokensSendResult parse(Response response) throws PostExecuteException {
            JSONObject body = ExpandedTornadoResponseProcessor.bodyOf(response);
            return new TokensSendResult(body.optString("reg_token", null), body.optInt("code_length"), body.optInt("wait_seconds"));
        }

        public String getRegToken() {
            return mRegToken;
        }

        public int getCodeLength() {
            return mCodeLength;
        }

        public int getWaitSeconds() {
            return mWaitSeconds;
        }
    }
}
