package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Confirms the new phone with the code sent to it; once done the phone (the answer's "phone")
 * is the account's.
 */
@ApiPath({"api", "v1", "user", "phones", "change", "confirm"})
@LogConfig(logLevel = Level.D, logTag = "ChangePhoneConfirm")
public class ChangePhoneConfirmCommand extends DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, ChangePhoneConfirmCommand.ChangePhoneConfirmResult> {

    public ChangePhoneConfirmCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected ChangePhoneConfirmResult onPostExecuteRequest(Response response) throws PostExecuteException {
        return new ChangePhoneConfirmResult(ExpandedTornadoResponseProcessor.bodyOf(response).optString("phone", null));
    }

    /**
     * The phone now bound to the account.
     */
    public static class ChangePhoneConfirmResult {
        private final String mPhone;

        public ChangePhoneConfirmResult(String phone) {
            mPhone = phone;
        }

        public String getPhone() {
            return mPhone;
        }
    }
}
