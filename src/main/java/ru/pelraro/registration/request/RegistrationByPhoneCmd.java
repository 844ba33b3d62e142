package ru.pelraro.registration.request;

import android.content.Context;

import org.json.JSONObject;

import ru.pelraro.auth.request.registration.RegistrationResult;
import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.registration.ui.AccountData;

/**
 * Registers the mailbox of the form with the token of a confirmed phone. OK carries the
 * {@link RegistrationResult}: the address registered and its password (the one chosen, or the
 * one the service made when the form had none).
 */
@ApiPath({"api", "v1", "user", "signup"})
public class RegistrationByPhoneCmd extends RegistrationCmd<RegistrationByPhoneCmd.Params, RegistrationResult> {

    public RegistrationByPhoneCmd(Context context, AccountData data, String phoneToken) {
        this(context, new Params(data, phoneToken));
    }

    protected RegistrationByPhoneCmd(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected RegistrationResult parseBody(JSONObject body) {
        return new RegistrationResult(body.optString("email", getParams().getEmail()),
                body.optString("password", getParams().getPassword()));
    }

    public static class Params extends GetAltEmailByNameCmd.Params {
        @Param(httpMethod = HttpMethod.POST, headerName = "password")
        private final String mPassword;
        private final String mEmail;

        public Params(AccountData data, String phoneToken) {
            super(data, phoneToken);
            mPassword = data.getPassword();
            mEmail = data.getEmail();
        }

        public String getPassword() {
            return mPassword;
        }

        public String getEmail() {
            return mEmail;
        }
    }
}
