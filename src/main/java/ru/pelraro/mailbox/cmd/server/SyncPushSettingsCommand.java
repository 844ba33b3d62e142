package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import gmail.google.mail.app.R;
import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.MultiAccountSettings;
import ru.pelraro.util.push.RootPushSettings;

/**
 * Subscribes the accounts to push notifications on the push host: the POST field "settings" is the
 * JSON array of the accounts' settings, each with the account's Mpop session. The request itself
 * carries no session. When the server does not accept some accounts' sessions (status 403, body
 * "accounts": [logins]) the result is NO_AUTH_MULTIPLE with one error info per account.
 */
@ApiPath({"api", "v1", "push", "subscribe"})
@CommandConfig(name = "push", schemeResId = R.string.push_default_scheme, hostResId = R.string.push_default_host)
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "SyncPushSettings")
public class SyncPushSettingsCommand extends PostEncodedCommand<SyncPushSettingsCommand.Params, AppsFlyerParams> {

    public SyncPushSettingsCommand(Context context, MultiAccountSettings settings) {
        super(context, new Params(settings));
    }

    @Override
    protected void setUpSession(URLConnection connection) {
        // each account's session goes inside its settings
    }

    @Override
    protected void onSetupSessionInUrl(Uri.Builder builder) {
        // each account's session goes inside its settings
    }

    private List<NameValuePair> mPostParams;

    @Override
    protected synchronized List<NameValuePair> getPostParams() {
        if (mPostParams == null) {
            mPostParams = new ArrayList<NameValuePair>(super.getPostParams());
            mPostParams.add(new ParamNameValuePair("settings", settingsJson()));
        }
        return mPostParams;
    }

    private String settingsJson() {
        JSONArray settings = new JSONArray();
        for (RootPushSettings accountSettings : getParams().getSettings().getSettings()) {
            CommandStatus<?> token = new TokenLoadCommand(getContext(),
                    new TokenLoadCommand.TokenParams(accountSettings.getLogin(), "ru.pelraro")).execute();
            accountSettings.setCookie(statusOK(token) ? (String) token.getData() : null);
            settings.put(accountSettings.toJson());
        }
        return settings.toString();
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return new TornadoDelegate() {
            @Override
            protected CommandStatus<?> onError(Response response) {
                List<ServerErrorInfo> errors = new ArrayList<ServerErrorInfo>();
                try {
                    JSONObject root = new JSONObject(response.getText());
                    JSONArray accounts = root.optInt("status") == 403 ? root.getJSONObject("body").getJSONArray("accounts") : null;
                    for (int i = 0; accounts != null && i < accounts.length(); i++) {
                        errors.add(new ServerErrorInfo(accounts.getString(i), getAuthInfo(), null));
                    }
                } catch (org.json.JSONException e) {
                    errors.clear();
                }
                return errors.isEmpty() ? super.onError(response) : new CommandStatus.NO_AUTH_MULTIPLE(errors);
            }
        };
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response response) {
        return new AppsFlyerParams();
    }

    /**
     * The settings of the accounts, without an account of its own.
     */
    public static class Params extends CommandParams {
        private final MultiAccountSettings mSettings;

        public Params(MultiAccountSettings settings) {
            super(settings.getMailboxContext());
            mSettings = settings;
        }

        public MultiAccountSettings getSettings() {
            return mSettings;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && mSettings.equals(((Params) o).mSettings);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + mSettings.hashCode();
        }
    }
}
