package ru.pelraro.registration.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.registration.ui.AccountData;

/**
 * Asks the registration service whether the address of the form is free; when it is taken the
 * answer also offers free ones.
 */
@ApiPath({"api", "v1", "user", "signup", "exists"})
public class CheckEmailCmd<P extends CheckEmailCmd.Params> extends GetAltEmailByNameCmd<P> {

    public CheckEmailCmd(Context context, P params) {
        super(context, params);
    }

    public static class Params extends GetAltEmailByNameCmd.Params {
        public Params(AccountData data) {
            this(data, null);
        }

        public Params(AccountData data, String phoneToken) {
            super(data, phoneToken);
        }
    }
}
