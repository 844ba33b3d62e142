/*
 * Pairs an installation id with a DeviceInfo snapshot of the same context. create() reads the id
 * through DeviceInfoReader, and DeviceInfo's constructor reads it again through DeviceInfoReader
 * for its own id field.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;

import ru.pelraro.util.log.Log;

public class DeviceIdentity {
    private static final Log LOG = Log.getLog(DeviceIdentity.class);

    private final String id;
    private final DeviceInfo deviceInfo;

    public DeviceIdentity(String id, DeviceInfo deviceInfo) {
        this.id = id;
        this.deviceInfo = deviceInfo;
    }

    public String getId() {
        return id;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public static DeviceIdentity create(Context context) {
        return new DeviceIdentity(
                new DeviceInfoReader().getInstallationId(context),
                new DeviceInfo(context));
    }
}
