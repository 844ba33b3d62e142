package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.net.URLConnection;

import gmail.google.mail.app.R;
import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.MultiAccountSettings;

/**
 * Unsubscribes an expired push token from the push host: the settings give the POST fields
 * (the token and the application).
 */
@ApiPath({"api", "v1", "push", "unsubscribe"})
@CommandConfig(name = "push", schemeResId = R.string.push_default_scheme, hostResId = R.string.push_default_host)
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "UnsubscribeExpiredPush")
public class UnsubscribeExpiredPushCommand extends PostEncodedCommand<MultiAccountSettings, AppsFlyerParams> {

    public UnsubscribeExpiredPushCommand(Context context, MultiAccountSettings settings) {
        super(context, settings);
    }

    @Override
    protected void setUpSession(URLConnection connection) {
        // the token alone names the subscription
    }

    @Override
    protected void onSetupSessionInUrl(Uri.Builder builder) {
        // the token alone names the subscription
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response response) {
        return new AppsFlyerParams();
    }
}
