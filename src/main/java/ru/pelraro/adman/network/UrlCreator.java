/*
 * Turns a base Uri.Builder into the final request URL by appending one query parameter per
 * collected device fact. getDeviceParams builds a fresh DeviceInfo2 and AdvertisingInfo on every
 * call, so each URL reflects the device state at that moment. Parameters are appended in HashMap
 * iteration order, which is not sorted. The stored install campaign id is added only when present.
 */
package ru.pelraro.adman.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "UrlCreator")
public class UrlCreator {
    private static final Log log = Log.getLog(UrlCreator.class);

    /**
     * The builder is changed in place, so calling this twice with the same builder appends every
     * parameter a second time.
     */
    public static String buildUrl(Uri.Builder builder, Context ctx) {
        Map<String, String> params = UrlCreator.getDeviceParams(ctx);
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        Uri uri = builder.build();
        String url = uri.toString();
        return url;
    }

    private static Map<String, String> getDeviceParams(Context context) {
        Map<String, String> params = new HashMap<String, String>();

        DeviceInfo2 deviceInfo = new DeviceInfo2(context);
        log.d("DeviceInfo = " + deviceInfo);

        params.put("device_id", deviceInfo.deviceId);//device_id 	Уникальный идентификатор устройства 	string
        params.put("android_id", deviceInfo.androidId);
        params.put("mrgs_id", deviceInfo.mrgsId);
        params.put("device", deviceInfo.deviceName);//device 	Имя устройства 	string
        params.put("os", "Android");//os 	Название ОС (только Android) 	string
        params.put("manufacture", deviceInfo.manufacturer );//manufacture 	Производитель устройства 	string
        params.put("osver", deviceInfo.osVersion);//osver 	Версия ОС 	string
        params.put("app", deviceInfo.appName );//app 	Название приложения 	string
        params.put("appver", deviceInfo.appVersion );//appver 	Версия приложения 	string
        params.put("lang", deviceInfo.language);//lang 	Двухбуквенный код языка 	varchar(2)
        params.put("app_lang", deviceInfo.appLanguage);
        params.put("sim_loc", deviceInfo.simCountryCode);//sim_loc 	Двухбуквенный код страны на основании SIM-карты 	string
        params.put("euname", deviceInfo.model);
        // Numbers become text by concatenation, e.g. width 1080 gives "1080" and density 2.0f
        // gives "2.0".
        params.put("w", "" + deviceInfo.screenWidth); //w 	Ширина устройства 	integer
        params.put("h", "" + deviceInfo.screenHeight);//h 	Высота устройства 	integer
        params.put("dpi", "" + deviceInfo.dpi);
        params.put("density", "" + deviceInfo.density);

        params.put("operator_id", deviceInfo.operatorId);
        params.put("operator_name", deviceInfo.operatorName);
        params.put("sim_operator_id", deviceInfo.simOperatorId);

        params.put("timezone", deviceInfo.timezone);
        // Unlike the entries above, which are always put, this key is left out entirely when the
        // stored campaign id is null or empty.
        putIfNotEmpty(params, "install_compaign_id", getInstallCampaignId(context));

        // AdvertisingInfo handles its own lookup exceptions. These catches cover linkage errors
        // when Play services classes cannot be loaded, in which case both advertising entries are
        // omitted and the rest are still returned.
        try {
            AdvertisingInfo adInfo = new AdvertisingInfo(context);
            params.put("advertising_id", adInfo.advertisingId);
            // Sent as "1" when tracking is allowed and "0" when it is limited or the lookup failed
            // and kept its default.
            params.put("advertising_tracking_enabled", adInfo.advertisingTrackingEnabled ? "1" : "0");
        } catch (VerifyError e) {
            log.w("VerifyError", e);
        } catch (NoClassDefFoundError e) {
            log.w("NoClassDefFoundError", e);
        }        
        return params;
    }

    private static String getInstallCampaignId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when the preference was never stored, which putIfNotEmpty then skips.
        String campaignId = prefs.getString("key_pref_pubnative_id", null);
        return campaignId;
    }

    private static void putIfNotEmpty(Map<String, String> params, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }


}
