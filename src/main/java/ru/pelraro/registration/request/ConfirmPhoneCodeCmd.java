package ru.pelraro.registration.request;

import android.content.Context;

import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;

/**
 * Confirms the phone of a new mailbox with the code sent to it; OK carries the phone token
 * ("phone_token") the registration is made with.
 */
@ApiPath({"api", "v1", "user", "signup", "phone", "confirm"})
public class ConfirmPhoneCodeCmd extends RegistrationCmd<ConfirmPhoneCodeCmd.Params, String> {

    public ConfirmPhoneCodeCmd(Context context, String regToken, String code) {
        super(context, new Params(regToken, code));
    }

    @Override
    protected String parseBody(JSONObject body) {
        return body.optString("phone_token");
    }

    public static class Params {
        @Param(httpMethod = HttpMethod.POST, headerName = "reg_token")
        private final String mRegToken;
        @Param(httpMethod = HttpMethod.POST, headerName = "code")
        private final String mCode;

        Params(String regToken, String code) {
            mRegToken = regToken;
            mCode = code;
        }
    }
}
