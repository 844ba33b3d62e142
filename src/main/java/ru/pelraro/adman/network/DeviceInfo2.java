/*
 * Takes a snapshot of device, app, locale, telephony, screen and timezone facts in its constructor
 * and holds them in package-visible fields that UrlCreator copies into query parameters. The
 * static helpers each read one identifier: ANDROID_ID, the telephony device id, the build serial
 * and the first Google account name. computeDeviceId concatenates them and hashes the result with
 * HashUtils. Some lookups catch missing permissions or an unready SIM and leave an empty string or
 * null instead of failing. toString prints each instance field for logging.
 */
package ru.pelraro.adman.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "AdmanDeviceInfo")
public class DeviceInfo2 {
    private static final Log log = Log.getLog(DeviceInfo2.class);

    /**
     * These defaults are overwritten in the constructor by whatever the platform returns, which
     * can be null, as with simOperatorId when no SIM is ready.
     */
    String deviceName = "";
    String deviceId = "";
    String androidId = "";
    String mrgsId = "";
    String osVersion = "";

    String appName = "";
    String appVersion = "";

    String manufacturer = "";
    String model = "";
    String language = "";
    String appLanguage = "";
    String simCountryCode = "";

    int screenWidth = 0;
    int screenHeight = 0;
    int dpi = 0;
    float density = 0;

    String operatorId = "";
    String operatorName = "";
    String simOperatorId = "";

    String timezone = "";


    public DeviceInfo2(Context context) {
        deviceName = android.os.Build.DEVICE;
        manufacturer = android.os.Build.MANUFACTURER;
        model = android.os.Build.MODEL;
        osVersion = android.os.Build.VERSION.RELEASE;
        appName = context.getPackageName();
        appVersion = getAppVersion(context);
        language = Locale.getDefault().getLanguage();

        deviceId = getPhoneId(context);
        androidId = getAndroidId(context);

        // computeDeviceId repeats the ANDROID_ID and phone id lookups, so each is read twice per
        // construction.
        mrgsId = computeDeviceId(context);
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        // Taken from the app resources' configuration locale, which can differ from the process
        // default Locale used for language above.
        appLanguage = conf.locale.getLanguage();


        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        simCountryCode = tm.getSimCountryIso();
        operatorId = tm.getNetworkOperator();
        operatorName = tm.getNetworkOperatorName();
        simOperatorId = getSimOperator(tm);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        dpi = metrics.densityDpi;
        density = metrics.density;

        TimeZone tz = TimeZone.getDefault();
        // Short standard-time name followed by the zone id, for example "CET Europe/Berlin"; the
        // name part depends on the default locale.
        timezone = tz.getDisplayName(false, TimeZone.SHORT) + " " + tz.getID();
    }

    private String getSimOperator(TelephonyManager tm) {
        String simOperatorId = null;
        try {
            // The SIM operator is read only when the SIM state is READY; otherwise, or when the
            // call throws IllegalStateException, null is returned.
            if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                simOperatorId = tm.getSimOperator();
            }
        } catch (IllegalStateException ignored) {
        }
        return simOperatorId;
    }

    private static String getAppVersion(Context context) {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the package is not found, an error is logged and the empty string is kept.
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.e("getApplicationVersion error", e);
        }
        return version;
    }

    public static String computeDeviceId(Context context) {
        String androidId = getAndroidId(context);
        String phoneId = getPhoneId(context);
        String serial = getSerial();
        String accountId = getAccountName(context);
        // Parts are joined with no separator before hashing, and a null part is appended as the
        // text "null".
        String did = androidId + phoneId + serial + accountId;

        try {
            return ru.pelraro.adman.util.HashUtils.hash(did);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Falls back to a fixed marker string instead of throwing when the hash algorithm is
            // unavailable.
            return "INVALID_DEVICE_ID";
        }
    }


    public static String getAndroidId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPhoneId(Context ctx) {
        String phoneId = "";
        TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Without phone-state permission getDeviceId throws SecurityException, which is logged
            // and leaves the initial empty string.
            phoneId = manager.getDeviceId();
        } catch (SecurityException e) {
            log.d("No permissions for access to phone state");
        }

        // A null from the platform becomes an empty string, so this method returns "" rather than
        // null.
        if (phoneId != null) {
            return phoneId;
        } else {
            try {
                phoneId = "";
            } catch (SecurityException e) {
                log.d("No permissions for access to phone state");
            }
        }

        return phoneId;
    }

    public static String getSerial() {
        // Build.SERIAL exists from API level 9, so older platforms get a fixed placeholder string
        // instead.
        if (Build.VERSION.SDK_INT >= 9) {
            return Build.SERIAL;
        } else {
            return "sdk < 9";
        }
    }

    public static String getAccountName(Context cxt) {
        String accountName = "";
        try {
            AccountManager accountManager = AccountManager.get(cxt);
            // Only accounts of type "com.google" are considered and the first one's name is used;
            // any Throwable, including a permission failure, is logged and gives "".
            Account accounts[] = accountManager.getAccountsByType("com.google");
            if (accounts.length > 0) {
                accountName = accounts[0].name;
            }
        } catch (Throwable err) {
            log.e("", err);
        }
        return accountName;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "devName='" + deviceName + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", androidId='" + androidId + '\'' +
                ", mrgsId='" + mrgsId + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", appName='" + appName + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", manufacture='" + manufacturer + '\'' +
                ", endUserName='" + model + '\'' +
                ", lang='" + language + '\'' +
                ", appLang='" + appLanguage + '\'' +
                ", countryCode='" + simCountryCode + '\'' +
                ", width=" + screenWidth +
                ", height=" + screenHeight +
                ", dpi=" + dpi +
                ", density=" + density +
                ", operatorId='" + operatorId + '\'' +
                ", operatorName='" + operatorName + '\'' +
                ", simOperatorId='" + simOperatorId + '\'' +
                ", timezone='" + timezone + '\'' +
                '}';
    }
}
