package ru.pelraro.android.mytracker.fingerprint;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Collects the device and application details sent with each tracker request.
 */
public class DeviceCollector extends FingerprintBase {

    public void collectData(Context context) {
        clearParams();
        putParam("os", "Android");
        putParam("osver", Build.VERSION.RELEASE);
        putParam("manufacturer", Build.MANUFACTURER);
        putParam("device", Build.MODEL);
        Locale locale = Locale.getDefault();
        putParam("lang", locale.getLanguage() + "_" + locale.getCountry());
        putParam("timezone", TimeZone.getDefault().getID());
        putParam("app", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            putParam("appver", info.versionName);
            putParam("appbuild", String.valueOf(info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            removeParam("appver");
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        putParam("w", String.valueOf(metrics.widthPixels));
        putParam("h", String.valueOf(metrics.heightPixels));
        putParam("dpi", String.valueOf(metrics.densityDpi));
    }
}
