/*
 * Builds URLs from a scheme and host taken from the named preferences, defaulting to resource
 * strings, and tags each URL with client and device query parameters.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.net.Uri;

import gmail.google.mail.app.R;

import ru.pelraro.deviceinfo.DeviceIdentity;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;

public class MobileUrlBuilder extends PreferenceHostProvider {

    private final Context appContext;

    public MobileUrlBuilder(Context context, String preferenceName) {
        super(context, preferenceName, R.string.logdebugmode_default_scheme, R.string.logdebugmode_default_host);
        appContext = context;
    }

    @Override
    public void appendCommonParams(Uri.Builder builder) {
        DeviceIdentity deviceIdentity = DeviceIdentity.create(appContext);
        builder.appendQueryParameter("mp", "android")
                .appendQueryParameter("mmp", "mail")
                .appendQueryParameter("DeviceID", deviceIdentity.getId())
                .appendQueryParameter("client", "mobile");
        resolveDeviceInfo(deviceIdentity).appendQueryParameters(builder);
    }
}
