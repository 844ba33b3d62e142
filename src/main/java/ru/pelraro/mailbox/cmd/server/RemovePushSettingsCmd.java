package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import gmail.google.mail.app.R;
import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Removes the push subscription of one account on this device from the push host, with the
 * account's session.
 */
@ApiPath({"api", "v1", "push", "remove"})
@CommandConfig(name = "push", schemeResId = R.string.push_default_scheme, hostResId = R.string.push_default_host)
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "RemovePushSettings")
public class RemovePushSettingsCmd extends PostEncodedCommand<RemovePushSettingsCmd.Params, AppsFlyerParams> {

    public RemovePushSettingsCmd(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response response) {
        return new AppsFlyerParams();
    }

    /**
     * The account and the id of this device.
     */
    public static class Params extends ServerCommandEmailParams {
        @Param(httpMethod = HttpMethod.POST, headerName = "device_id")
        private final String mDeviceId;
        @Param(httpMethod = HttpMethod.POST, headerName = "application")
        private static final String APPLICATION = "mail_gmail";

        public Params(MailboxContext context, String deviceId) {
            super(context);
            mDeviceId = deviceId;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && (mDeviceId != null ? mDeviceId.equals(((Params) o).mDeviceId) : ((Params) o).mDeviceId == null);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (mDeviceId != null ? mDeviceId.hashCode() : 0);
        }
    }
}
