package ru.pelraro.registration.request;

import android.content.Context;

import org.json.JSONObject;

import ru.pelraro.auth.DoregistrationParameter;
import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;

/**
 * Registers an outside mailbox with the service, under the names given, with the token the
 * refused sign-in handed over; OK carries the login registered.
 */
@ApiPath({"api", "v1", "user", "doregistration"})
public class DoregistrationCmd extends RegistrationCmd<DoregistrationCmd.Params, String> {

    public DoregistrationCmd(Context context, DoregistrationParameter parameter, String firstName, String lastName) {
        super(context, new Params(parameter, firstName, lastName));
    }

    @Override
    protected String parseBody(JSONObject body) {
        return body.optString("login", getParams().mLogin);
    }

    public static class Params {
        @Param(httpMethod = HttpMethod.POST, headerName = "login")
        private final String mLogin;
        @Param(httpMethod = HttpMethod.POST, headerName = "token")
        private final String mToken;
        @Param(httpMethod = HttpMethod.POST, headerName = "name.first")
        private final String mFirstName;
        @Param(httpMethod = HttpMethod.POST, headerName = "name.last")
        private final String mLastName;

        Params(DoregistrationParameter parameter, String firstName, String lastName) {
            mLogin = parameter.getLogin();
            mToken = parameter.getToken();
            mFirstName = firstName;
            mLastName = lastName;
        }
    }
}
