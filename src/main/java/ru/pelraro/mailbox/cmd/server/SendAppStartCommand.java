package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Tells the server once that the application was installed and started: the device parameters
 * the host settings add to every request are the payload, no account session goes along. Once
 * accepted, the preference "send_app_start_stat" keeps it from being sent again.
 */
@ApiPath({"api", "v1", "app", "start"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "SendAppStartCommand")
public class SendAppStartCommand extends AbstractGzipCommand<CommandParams, AppsFlyerParams> {

    public static final String PREF_SENT = "send_app_start_stat";

    public SendAppStartCommand(Context context, CommandParams params) {
        super(context, params);
    }

    @Override
    protected void setUpSession(URLConnection connection) {
        // sent without an account
    }

    @Override
    protected void onSetupSessionInUrl(Uri.Builder builder) {
        // sent without an account
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response response) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(PREF_SENT, true).apply();
        return new AppsFlyerParams();
    }
}
