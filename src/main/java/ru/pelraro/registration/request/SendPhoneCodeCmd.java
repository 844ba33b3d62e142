package ru.pelraro.registration.request;

import android.content.Context;

import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;

/**
 * Asks the registration service to send a code to the phone of a new mailbox; OK carries the
 * token ("reg_token") the code is confirmed with.
 */
@ApiPath({"api", "v1", "user", "signup", "phone"})
public class SendPhoneCodeCmd extends RegistrationCmd<SendPhoneCodeCmd.Params, String> {

    public SendPhoneCodeCmd(Context context, String phone) {
        super(context, new Params(phone));
    }

    @Override
    protected String parseBody(JSONObject body) {
        return body.optString("reg_token");
    }

    public static class Params {
        @Param(httpMethod = HttpMethod.POST, headerName = "phone")
        private final String mPhone;

        Params(String phone) {
            mPhone = phone;
        }
    }
}
