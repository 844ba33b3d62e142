/*
 * Works out which distributor an install came from and keeps two attribution values, persisting
 * both so they outlive cleared preferences. Each value is looked up first in default shared
 * preferences, then in the first line of a file in a fixed folder on external storage. Only when
 * both miss is a fallback built and written to both places. The distributor string is mapped onto
 * the ValidDistributor enum and cached for the process, while the attribution values are stored as
 * a JSON object with keys "1" and "2". Two separate atomic slots hold sub values that callers set
 * and read directly.
 */
package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AttributionIDNotReady;

import gmail.google.mail.app.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsUtils;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.util.StorageUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "Distributors", logLevel = Level.I)
public class Distributors {
    private static final String FIRST_APP_DISTRIBUTOR = "first_app_distributor";
    private static final String KEY_PREF_APPSFLYER_PARAMS = "key_pref_appsflyer_params";
    private static final AtomicReference<String> cachedSub1 = new AtomicReference<>();
    private static final AtomicReference<String> cachedSub2 = new AtomicReference<>();
    /**
     * Computed once when the class loads, from the external storage root, a fixed folder name and
     * a trailing separator; every read and write of distributor.txt and data.txt goes through this
     * path.
     */
    private static String gmailDirectory = getStorageDirectory();
    /**
     * Serializes readDataJson so concurrent callers cannot both build and write the attribution
     * JSON at the same time.
     */
    private static final Object dataLock = new Object();
    /**
     * Set once per process by getValidDistributor and never cleared here, so later changes to
     * preferences or the file are not seen until the process restarts.
     */
    private static ValidDistributor cachedDistributor;

    /**
     * Class-level synchronization means only the first call resolves. For example, a stored
     * "lenovo" yields LENOVO, while an unknown or differently cased string such as "Lenovo" yields
     * NOT_VALID, and that result stays cached.
     */
    public synchronized static ValidDistributor getValidDistributor(Context context) {
        if (cachedDistributor == null) {
            String firstAppDistributor = resolveFirstAppDistributor(context, "distributor.txt");
            cachedDistributor = ValidDistributor.get(firstAppDistributor);
        }
        return cachedDistributor;
    }


    public static String getFirstDistributor(Context context) {
        return getJsonValue(context, "1");
    }

    public static String getSecondDistributor(Context context) {
        return getJsonValue(context, "2");
    }

    /**
     * Returns null when the key is absent or the stored text could not be parsed, since
     * readDataJson then gives an empty object. Returns an empty string when the stored value is
     * empty.
     */
    private static String getJsonValue(Context context, String key) {
        JSONObject dataJson = readDataJson(context);
        String firstDistributor = null;
        try {
            firstDistributor = dataJson.getString(key);
        } catch (JSONException e) {
        }
        return firstDistributor;
    }

    /**
     * Re-resolves on every call and keeps no parsed result, so each getFirstDistributor or
     * getSecondDistributor call reads preferences and possibly storage again.
     */
    private static JSONObject readDataJson(Context context) {
        synchronized (dataLock) {
            String params = resolveAppsFlyerParams(context, "data.txt");
            JSONObject paramsJson = new JSONObject();
            try {
                paramsJson = new JSONObject(params);
            } catch (JSONException ignored) {

            }
            return paramsJson;
        }
    }


    /**
     * Lookup order is preferences, then the file, then the default. A value found in the file is
     * returned without being copied to preferences. Only the default GMAIL name is written back,
     * to preferences and, when storage is writable, to the file.
     */
    private static String resolveFirstAppDistributor(Context context, String fileName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String firstAppDistributor = sharedPreferences.getString(FIRST_APP_DISTRIBUTOR, "");

        if (TextUtils.isEmpty(firstAppDistributor)) {
            firstAppDistributor = readFromMountedStorage(fileName);
        }

        if (TextUtils.isEmpty(firstAppDistributor)) {
            firstAppDistributor = ValidDistributor.GMAIL.toString();
            putPreference(context, FIRST_APP_DISTRIBUTOR, firstAppDistributor);
            writeFileIfMounted(fileName, firstAppDistributor);
        }
        return firstAppDistributor;
    }

    /**
     * Same fallback chain as resolveFirstAppDistributor, but a candidate counts only if it is JSON
     * with non-empty "1" and "2". The freshly built JSON is stored even when it still fails that
     * check, so the next call tries again. For example, attribution not ready stores "{}", and an
     * empty sub value stores "" for that key; both fail the check later.
     */
    private static String resolveAppsFlyerParams(Context context, String fileName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String appsFlyerParams = sharedPreferences.getString(KEY_PREF_APPSFLYER_PARAMS, "");
        if (hasMissingKeys(appsFlyerParams, "1", "2")) {
            appsFlyerParams = readFromMountedStorage(fileName);
        }

        if (hasMissingKeys(appsFlyerParams, "1", "2")) {
            appsFlyerParams = buildAppsFlyerParams(context);
            putPreference(context, KEY_PREF_APPSFLYER_PARAMS, appsFlyerParams);
            writeFileIfMounted(fileName, appsFlyerParams);
        }
        return appsFlyerParams;
    }

    private static String getStorageDirectory() {
        return Environment.getExternalStorageDirectory() + File.separator + "Gmail" + File.separator;
    }

    /**
     * Missing or empty sub values become empty strings. When AttributionIDNotReady is thrown,
     * nothing is put, so the result is "{}".
     */
    private static String buildAppsFlyerParams(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The returned map is read only for its "af_sub1" and "af_sub2" entries.
            Map<String, String> conversionData = AppsFlyerLib.a().a(context);
            String appsFlyerSub1 = conversionData.get("af_sub1");
            String appsFlyerSub2 = conversionData.get("af_sub2");
            jsonObject.put("1", TextUtils.isEmpty(appsFlyerSub1) ? "" : appsFlyerSub1);
            jsonObject.put("2", TextUtils.isEmpty(appsFlyerSub2) ? "" : appsFlyerSub2);
        } catch (AttributionIDNotReady attributionIDNotReady) {
            reportAttributionNotReady(context);
        } catch (JSONException ignored) {
        }
        return jsonObject.toString();
    }

    @Analytics
    private static void reportAttributionNotReady(Context context) {
        // Never filled, so the event is logged with no parameters.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // A NullContextWrapper context skips logging entirely.
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsUtils.getLogger(context).logEvent("AppsFlyer_AttributionId_Not_Ready_Error", params);
        }
    }

    /**
     * Reading is allowed on read-only mounts too, unlike writeFileIfMounted, which needs a
     * writable mount. Returns "" when storage is not mounted.
     */
    private static String readFromMountedStorage(String fileName) {
        String state = StorageUtils.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return readFirstLine(gmailDirectory, fileName);
        }
        return "";
    }

    /**
     * Reads only the first line, decoded as UTF-8. A missing or unreadable file gives "", and an
     * empty file gives null from readLine; callers treat both as empty through TextUtils.isEmpty.
     */
    private static String readFirstLine(String path, String file) {
        String result = "";
        BufferedReader bufferedReader = null;
        FileInputStream fis = null;
        DataInputStream in = null;
        try {
            fis = new FileInputStream(new File(path, file));
            in = new DataInputStream(fis);
            bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            result = bufferedReader.readLine();

        } catch (IOException e) {

        } finally {
            // Closing the DataInputStream also closes the FileInputStream it wraps, so fis needs
            // no separate close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }


    /**
     * Replaces the whole file with the UTF-8 content. Any I/O error, or a directory that cannot be
     * made, drops the write without notice.
     */
    private static void writeFileIfMounted(String fileName, String fileContent) {
        String state = StorageUtils.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            FileOutputStream fos = null;
            try {
                String path = ensureStorageDirectory();
                if (path != null) {
                    File file = new File(path, fileName);
                    fos = new FileOutputStream(file);
                    fos.write(fileContent.getBytes("UTF-8"));

                }
            } catch (IOException ignored) {
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    private static String ensureStorageDirectory() {
        File directory = new File(gmailDirectory);
        // mkdirs returns false when the folder already exists, so the exists and isDirectory check
        // accepts an existing folder. Null means a plain file is in the way or creation failed.
        if (directory.mkdirs() || directory.exists() && directory.isDirectory()) {
            return directory.getAbsolutePath();
        }
        return null;
    }

    private static void putPreference(Context context, String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // read right after sees the new value.
        editor.apply();
    }

    /**
     * Returns true for null, empty or non-JSON input, or when any key is absent or maps to an
     * empty string. For example, {"1":"a","2":""} gives true and {"1":"a","2":"b"} gives false.
     * getString coerces non-string values, so {"1":5,"2":6} passes.
     */
    private static boolean hasMissingKeys(String value, String... keys) {
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                for (String key : keys) {
                    if (!jsonObject.has(key) || TextUtils.isEmpty(jsonObject.getString(key))) {
                        return true;
                    }
                }
                return false;
            } catch (JSONException ignored) {
            }
        }
        return true;
    }


    public static String getCachedSub2() {
        return cachedSub2.get();
    }

    public static void setCachedSub2(String s) {
        // The old value returned by getAndSet is discarded, so this acts as a plain atomic set;
        // the same holds for setCachedSub1.
        cachedSub2.getAndSet(s);
    }

    public static String getCachedSub1() {
        return cachedSub1.get();
    }

    public static void setCachedSub1(String s) {
        cachedSub1.getAndSet(s);
    }

    /**
     * Known distributor names, each tied to a string resource id for a placement id. Only
     * PRESTIGIO passes its own resource; every other constant gets R.string.facebook_placement_id
     * through the one-argument constructor.
     */
    public enum ValidDistributor {

        /**
         * Returned by get for any name that matches no constant.
         */
        NOT_VALID("notValid"),
        GOOGLE("google"),
        HOCKEYAPP("hockeyapp"),
        LENOVO("lenovo"),
        CAR4G("car4g"),
        KYIVSTAR("kyivstar"),
        INMOBI("Inmobi"),
        CAFEBAZAR("cafebazar"),
        MOBOGENIE("mobogenie"),
        MOBILEASSISTANT("360mobileassistant"),
        HIMARKET("himarket"),
        SNAPPEA("SnapPea"),
        LG("LG"),
        HUAWEI("Huawei"),
        MEGAFON("Megafon"),
        FLY("Fly"),
        ALCATEL("Alcatel"),
        ZTE("ZTE"),
        BEELINE("Beeline"),
        MTS("MTS"),
        SONY("Sony"),
        PHILIPS("Philips"),
        HTC("HTC"),
        TEXET("Texet"),
        POCKETBOOK("PocketBook"),
        LEXAND("Lexand"),
        WEXLER("Wexler"),
        ROLSEN("Rolsen"),
        INSTAR("Instar"),
        DNS("DNS"),
        PROLOGY("Prology"),
        HYUNDAI("Hyundai"),
        YANDEX("Yandex"),
        OPERA("Opera"),
        MICROSD("MICROSD"),
        CHINA_1("China_1"),
        CHINA_2("China_2"),
        CHINA_3("China_3"),
        CHINA_4("China_4"),
        CHINA_5("China_5"),
        CHINA_6("China_6"),
        CHINA_7("China_7"),
        CHINA_8("China_8"),
        CHINA_9("China_9"),
        CHINA_10("China_10"),
        LGAPPS("lgapps"),
        AMAZON("amazon"),
        GETJAR("getjar"),
        SLIDEME("slideme"),
        FDROID("fdroid"),
        APPOKE("appoke"),
        YAAM("yaam"),
        INSIDE("inside"),
        SOCIO("socio"),
        HANDANGO("handango"),
        MIKANDI("mikandi"),
        APPBRAIN("appbrain"),
        APPSZOOM("appszoom"),
        CNET("cnet"),
        APPTOIDE("apptoide"),
        APPSLIB("appslib"),
        A91MOBILES("91mobiles"),
        MOBANGO("mobango"),
        PANDAAPP("pandaapp"),
        BAIDU("baidu"),
        TENCENT("tencent"),
        MIUI("miui"),
        APPCHINA("appchina"),
        DCN("dcn"),
        GFAN("gfan"),
        TAOBAO("taobao"),
        BESTAPPS("bestapps"),
        A1MOBILE("1mobile"),
        ANDROIDPIT("androidpit"),
        PRESTIGIO("Prestigio", R.string.prestigio_fb_placement_id),
        XIAOMI("Xiaomi"),
        SAMSUNG("Samsung"),
        SAMSUNG2("samsung2"),
        SAMSUNGAPPS("samsungapps"),
        ITALIA_ONLINE("italiaonline"),
        MY_PHONE("myphone"),
        SWEET_LABS("SweetLabs"),
        HOTMAIL("hotmail"),
        WIRTUALNA_PL("wppl"),
        GMAIL("gmail-app"),
        AOL("aol"),
        YAHOO("yahoo"),
        OUTLOOK("outlook"),
        TIM("alice");

        private final String name;

        private final int placementId;

        private ValidDistributor(String name) {
            this(name, R.string.facebook_placement_id);
        }

        private ValidDistributor(String name, int placementId) {
            this.name = name;
            this.placementId = placementId;
        }

        @Override
        public String toString() {
            return name;
        }

        public int getPlacementId() {
            return placementId;
        }

        /**
         * Resolves the stored resource id through the given Context, so the text follows that
         * context's resources.
         */
        public String getPlacementId(Context context) {
            return context.getString(getPlacementId());
        }

        /**
         * Linear, exact, case-sensitive scan against each constant's name string, not the enum
         * identifier. For example, get("lenovo") gives LENOVO, while get("LENOVO") and get(null)
         * give NOT_VALID.
         */
        public static ValidDistributor get(String name) {
            for (ValidDistributor distributor : values()) {
                if (distributor.toString().equals(name)) {
                    return distributor;
                }
            }
            return NOT_VALID;
        }
    }

}
