package ru.pelraro.deviceinfo;

import android.content.Context;
import android.net.Uri;

/**
 * Device details sent with the registration requests: besides the common parameters, the
 * registration server is told the installation id.
 */
public class RegDeviceInfo extends DeviceInfo {
    private static final long serialVersionUID = 2911403934565372853L;

    public RegDeviceInfo(Context context) {
        super(context);
    }

    @Override
    public void appendQueryParameters(Uri.Builder builder) {
        super.appendQueryParameters(builder);
        appendIfExist(builder, "id", getId());
    }
}
