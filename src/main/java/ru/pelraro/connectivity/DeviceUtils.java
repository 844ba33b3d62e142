package ru.pelraro.connectivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Network state and the device's advertising id.
 */
@LogConfig(logLevel = Level.D, logTag = "DeviceUtils")
public final class DeviceUtils {
    private static final Log LOG = Log.getLog(DeviceUtils.class);

    private static final String PREF_ADVERTISING_ID = "device_advertising_id";

    private DeviceUtils() {
    }

    /**
     * @return whether the device has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Reads the advertising id from Play services and keeps it in the preferences. On the main
     * thread, where Play services may not be asked, and when they cannot answer, the id kept last
     * is returned; "" when there is none.
     */
    public static String getAdvertisingId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String stored = preferences.getString(PREF_ADVERTISING_ID, "");
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return stored;
        }
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            String id = info == null ? null : info.getId();
            if (id != null && !id.equals(stored)) {
                preferences.edit().putString(PREF_ADVERTISING_ID, id).apply();
            }
            return id == null ? stored : id;
        } catch (Exception e) {
            LOG.w("advertising id is not available", e);
            return stored;
        }
    }
}
