package ru.pelraro.deviceinfo;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Reads the ids that tie requests and reports to this device: the installation id, kept for the
 * life of the installation, and the device id, the system's Android id, or the installation id
 * when the system has none.
 */
public class DeviceInfoReader {

    public String getInstallationId(Context context) {
        return InstallationId.getInstallationId(context);
    }

    public String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(androidId) ? getInstallationId(context) : androidId;
    }

    /**
     * @return the device id under which push settings, crash reports and attribution know this
     * device.
     */
    public String read(Context context) {
        return getDeviceId(context);
    }
}
