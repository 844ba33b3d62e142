package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URLConnection;

import gmail.google.mail.app.R;
import ru.pelraro.MailApplication;
import ru.pelraro.deviceinfo.DeviceInfoReader;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks the push host which push token it holds for this device (body "token") and tells whether
 * it is the token the device has now.
 */
@ApiPath({"api", "v1", "push", "token"})
@CommandConfig(name = "push", schemeResId = R.string.push_default_scheme, hostResId = R.string.push_default_host)
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "CheckTokenCommand")
public class CheckTokenCommand extends AbstractGzipCommand<CheckTokenCommand.Params, CheckTokenCommand.TokenCheckResult> {

    public CheckTokenCommand(Context context) {
        super(context, new Params(new DeviceInfoReader().read(context)));
    }

    @Override
    protected void setUpSession(URLConnection connection) {
        // the device id names the subscription
    }

    @Override
    protected void onSetupSessionInUrl(Uri.Builder builder) {
        // the device id names the subscription
    }

    @Override
    protected TokenCheckResult onPostExecuteRequest(Response response) throws PostExecuteException {
        String serverToken = ExpandedTornadoResponseProcessor.bodyOf(response).optString("token", null);
        String deviceToken = ((MailApplication) getContext().getApplicationContext()).getPushTransport().getToken();
        return new TokenCheckResult(!TextUtils.isEmpty(deviceToken) && deviceToken.equals(serverToken));
    }

    public static class Params extends CommandParams {
        @Param(httpMethod = HttpMethod.GET, headerName = "device_id")
        private final String mDeviceId;

        public Params(String deviceId) {
            super(null);
            mDeviceId = deviceId;
        }
    }

    public static class TokenCheckResult {
        private final boolean mSame;

        public TokenCheckResult(boolean same) {
            mSame = same;
        }

        /**
         * Whether the server holds the device's current token.
         */
        public boolean isSame() {
            return mSame;
        }
    }
}
