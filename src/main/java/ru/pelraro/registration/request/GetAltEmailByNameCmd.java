package ru.pelraro.registration.request;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.registration.ui.AccountData;

/**
 * Asks the registration service for free addresses made of the names (and the login, when one
 * is typed) of the form.
 */
@ApiPath({"api", "v1", "user", "signup", "suggests"})
public class GetAltEmailByNameCmd<P extends GetAltEmailByNameCmd.Params> extends RegistrationCmd<P, GetAltEmailByNameCmd.Result> {

    public GetAltEmailByNameCmd(Context context, P params) {
        super(context, params);
    }

    @Override
    protected Result parseBody(JSONObject body) throws JSONException {
        List<String> alternatives = new ArrayList<>();
        JSONArray array = body.optJSONArray("alternatives");
        for (int i = 0; array != null && i < array.length(); i++) {
            alternatives.add(array.getString(i));
        }
        return new Result(body.optBoolean("exists"), body.optString("login", null), body.optString("domain", null), alternatives);
    }

    /**
     * The fields of the form, and the token of the confirmed phone when the registration has one.
     */
    public static class Params {
        @Param(httpMethod = HttpMethod.POST, headerName = "name.first")
        private final String mFirstName;
        @Param(httpMethod = HttpMethod.POST, headerName = "name.last")
        private final String mLastName;
        @Param(httpMethod = HttpMethod.POST, headerName = "login")
        private final String mLogin;
        @Param(httpMethod = HttpMethod.POST, headerName = "domain")
        private final String mDomain;
        @Param(httpMethod = HttpMethod.POST, headerName = "birthday")
        private final String mBirthday;
        @Param(httpMethod = HttpMethod.POST, headerName = "sex")
        private final String mSex;
        @Param(httpMethod = HttpMethod.POST, headerName = "reg_token")
        private final String mPhoneToken;

        public Params(AccountData data, String phoneToken) {
            mFirstName = data.getUserName();
            mLastName = data.getSurName();
            mLogin = data.getLogin();
            mDomain = data.getDomain();
            mBirthday = data.getBirthday() != null
                    ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(data.getBirthday().getTime()) : null;
            mSex = data.getSex() != null ? data.getSex().getValue() : null;
            mPhoneToken = phoneToken;
        }
    }

    /**
     * Whether the asked address is taken (its login and domain), and free addresses to offer.
     */
    public static class Result {
        private final boolean mEmailExist;
        private final String mEmail;
        private final String mDomain;
        private final List<String> mAlternatives;

        public Result(boolean emailExist, String email, String domain, List<String> alternatives) {
            mEmailExist = emailExist;
            mEmail = email;
            mDomain = domain;
            mAlternatives = Collections.unmodifiableList(alternatives);
        }

        public boolean isEmailExist() {
            return mEmailExist;
        }

        public String getEmail() {
            return mEmail;
        }

        public String getDomain() {
            return mDomain;
        }

        public List<String> getAlternatives() {
            return mAlternatives;
        }
    }
}
