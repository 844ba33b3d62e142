package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.Context;

import org.json.JSONObject;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Reads the account's name from the server (body "name": {"first", "last"}) and keeps it in the
 * account's user data, where the account screens read it.
 */
@ApiPath({"api", "v1", "user", "short"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "RefreshUserData")
public class RefreshUserDataCommand extends AbstractGzipCommand<ServerCommandEmailParams, AppsFlyerParams> {

    public RefreshUserDataCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response response) throws PostExecuteException {
        JSONObject name = ExpandedTornadoResponseProcessor.bodyOf(response).optJSONObject("name");
        if (name != null) {
            Account account = new Account(getLogin(), "gmail.google.mail.app");
            Authenticator authenticator = Authenticator.getInstance(getContext().getApplicationContext());
            authenticator.setUserData(account, "account_key_first_name", name.optString("first", ""));
            authenticator.setUserData(account, "account_key_last_name", name.optString("last", ""));
        }
        return new AppsFlyerParams();
    }
}
