package ru.pelraro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * The device's "year": the year its Android release came out, used to choose lighter behaviour on
 * old devices and sent with some requests; and the type of the network in use, refreshed before
 * each network task.
 */
public final class AndroidVersion {

    private static volatile int sNetworkId = -1;

    private AndroidVersion() {
    }

    /**
     * @return the year of the device's Android release, e.g. 2014 for Android 5.0.
     */
    public static int getDeviceYear() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk <= 13) {
            return 2011;
        } else if (sdk <= 17) {
            return 2012;
        } else if (sdk <= 19) {
            return 2013;
        } else if (sdk <= 21) {
            return 2014;
        } else if (sdk <= 23) {
            return 2015;
        } else if (sdk <= 27) {
            return 2016 + (sdk - 24) / 2;
        }
        // From Android 9 (API 28, 2018) one release a year.
        return 2018 + (sdk - 28);
    }

    public static int getVersion() {
        return getDeviceYear();
    }

    /**
     * Reads the type of the active network (ConnectivityManager.TYPE_*), or -1 without one.
     */
    public static void refresh(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        sNetworkId = info != null && info.isConnected() ? info.getType() : -1;
    }

    public static int getNetworkId() {
        return sNetworkId;
    }
}
