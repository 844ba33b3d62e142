/*
 * Serializable snapshot of OS, hardware, locale, time zone, app, Play Services and SIM-operator
 * data, captured once in the constructor. The snapshot can be written out as a JSON string or as
 * URI query parameters, using mostly the same keys. In both forms the SIM operator is sent only as
 * an MD5 hash, and the two optional values are left out when empty.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.connectivity.Md5Hasher;
import ru.pelraro.resources.ResourceIds;
import ru.pelraro.util.log.Log;

public class DeviceInfo implements Serializable {
	private static final long serialVersionUID = -116906673341019693L;

	private static final Log LOG = Log.getLog(DeviceInfo.class);

	public static final String PLAY_SERVICE_PARAM_KEY = "playservices";
	/**
	 * The value sent under this key is the MD5 of the SIM operator from getSimOperator, not the
	 * raw string.
	 */
	public static final String SIM_OPERATOR_PARAM_KEY = "connectid";

	private final String mOs;
	private final String mOsVersion;
	private final String mModel;
	private final String mCountry;
	private final String mVendor;
	private final String mAppVersion;
	private final String mType;
	private final String mLanguage;
	private final String mTimezone;
	private final String mDeviceName;
	private final String mId;
	private final String mPlayServicesVersion;
	private final String mSimOperator;

	public DeviceInfo(Context context) {
		mOs = "Android";
		mOsVersion = Build.VERSION.RELEASE;
		mVendor = Build.MANUFACTURER;
		// The package name and the resource string are joined with no separator.
		mAppVersion = context.getPackageName() +  context.getResources()
				.getString(ResourceIds.Ids.resourceId);
		mModel = Build.MODEL;
		// Devices with a physical diagonal above 6 inches are reported as "tablet". For example,
		// 1080x1920 pixels at 420 dpi on both axes gives about 5.24 inches, so "Smartphone".
		mType = getScreenDiagonal(context) > 6 ? "tablet" : "Smartphone";
		Locale locale = context.getResources().getConfiguration().locale;
		// Produces values such as "en_US"; a locale with no country gives "en_".
		mLanguage = locale.getLanguage() + "_" + locale.getCountry();
		mCountry = locale.getCountry();
		mTimezone = getTimeZone();
		mDeviceName = getDeviceName();
		mId = new DeviceInfoReader().getInstallationId(context);
		mPlayServicesVersion = String.valueOf(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE);
		// The raw operator string is kept here for equals and hashCode; callers only ever see its
		// hash through getSimOperator.
		mSimOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
	}

	private static double getScreenDiagonal(Context context) {
		DisplayMetrics display = context.getResources().getDisplayMetrics();
		// Pixels divided by dots per inch gives each side in inches, and Pythagoras combines the
		// two sides into the diagonal.
		double diagonal = Math.sqrt(Math.pow(display.widthPixels / display.xdpi,2) + Math.pow(display.heightPixels / display.ydpi,2));
		return diagonal;
	}

	public String getId() {
		return mId;
	}

	public static String getTimeZone() {
		// The calendar only supplies the current instant. The SimpleDateFormat is left on the
		// default time zone, so the text shows the device's offset, not GMT.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		Date trialTime = calendar.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("ZZZZ");
		return sdf.format(trialTime);
	}

	public static final String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
		return locale.getLanguage() + "_" + locale.getCountry();
	}

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The comparison is case-sensitive. For example, manufacturer "Acme" with model "Acme X1"
        // returns "Acme X1", and model "X1" also returns "Acme X1".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

	/**
	 * Keys match the query parameters, with "id" added. On JSONException the keys already written
	 * are kept, and the string is logged at debug level before it is returned.
	 */
	public String getJson() {
		JSONObject deviceInfo = new JSONObject();
		try {
			deviceInfo.put("os", mOs);
			deviceInfo.put("os_version", mOsVersion);
			deviceInfo.put("ver", mAppVersion);
			deviceInfo.put("vendor", mVendor);
			deviceInfo.put("model", mModel);
			deviceInfo.put("device_type", mType);
			deviceInfo.put("country", mCountry);
			deviceInfo.put("language", mLanguage);
			deviceInfo.put("timezone", mTimezone);
			deviceInfo.put("device_name", mDeviceName);
			deviceInfo.put("id", mId);
			putIfExist(deviceInfo, PLAY_SERVICE_PARAM_KEY, getPlayServicesVersion());
			putIfExist(deviceInfo, SIM_OPERATOR_PARAM_KEY, getSimOperator());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String infoString = deviceInfo.toString();
		LOG.d(infoString);
		return infoString;
	}

	public String getOs() {
		return mOs;
	}

	public String getOsVersion() {
		return mOsVersion;
	}

	public String getModel() {
		return mModel;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getVendor() {
		return mVendor;
	}

	public String getAppVersion() {
		return mAppVersion;
	}

	public String getType() {
		return mType;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public String getTimezone() {
		return mTimezone;
	}

	public String getPlayServicesVersion() {
		return mPlayServicesVersion;
	}

	public String getSimOperator() {
		// The hash is recomputed on every call; a null or empty operator yields null.
		return calcMD5(mSimOperator);
	}

	public static String calcMD5(String sim_operator) {
		String result = null;
		if (!TextUtils.isEmpty(sim_operator)) {
			result = hashMd5(sim_operator);
		}
		return result;
	}

	private static String hashMd5(final String input) {
		String result = null;
		try {
			result = Md5Hasher.md5(input);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The two optional parameters are appended first, and appendIfExist returns the builder so the
	 * fixed parameters can chain onto it. Unlike getJson, no "id" parameter is added.
	 */
	public void appendQueryParameters(final Uri.Builder builder) {
		appendIfExist(builder, PLAY_SERVICE_PARAM_KEY, getPlayServicesVersion());
		appendIfExist(builder, SIM_OPERATOR_PARAM_KEY, getSimOperator())
				.appendQueryParameter("os", mOs)
				.appendQueryParameter("os_version", mOsVersion)
				.appendQueryParameter("ver", mAppVersion)
				.appendQueryParameter("vendor", mVendor)
				.appendQueryParameter("model", mModel)
				.appendQueryParameter("device_type", mType)
				.appendQueryParameter("country", mCountry)
				.appendQueryParameter("language", mLanguage)
				.appendQueryParameter("timezone", mTimezone)
				.appendQueryParameter("device_name", mDeviceName);
	}

	protected void putIfExist(JSONObject dest, String key, String value) throws JSONException {
		if (!TextUtils.isEmpty(value)) {
			dest.put(key, value);
		}
	}

	protected Uri.Builder appendIfExist(Uri.Builder dest, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			dest.appendQueryParameter(key, value);
		}
		return dest;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DeviceInfo)) {
			return false;
		}

        DeviceInfo that = (DeviceInfo) o;

        // Compares all thirteen fields, using the raw SIM operator rather than its hash.
        return mAppVersion.equals(that.mAppVersion) && mCountry.equals(that.mCountry)
                && mDeviceName.equals(that.mDeviceName) && mId.equals(that.mId)
                && mLanguage.equals(that.mLanguage) && mModel.equals(that.mModel)
                && mOs.equals(that.mOs) && mOsVersion.equals(that.mOsVersion)
                && mPlayServicesVersion.equals(that.mPlayServicesVersion)
				&& mSimOperator.equals(that.mSimOperator)
                && mTimezone.equals(that.mTimezone) && mType.equals(that.mType)
                && mVendor.equals(that.mVendor);
    }

	@Override
	public int hashCode() {
		// The standard 31-multiplier chain over the same thirteen fields that equals compares, so
		// equal objects hash alike.
		int result = mOs.hashCode();
		result = 31 * result + mOsVersion.hashCode();
		result = 31 * result + mModel.hashCode();
		result = 31 * result + mCountry.hashCode();
		result = 31 * result + mVendor.hashCode();
		result = 31 * result + mAppVersion.hashCode();
		result = 31 * result + mType.hashCode();
		result = 31 * result + mLanguage.hashCode();
		result = 31 * result + mTimezone.hashCode();
		result = 31 * result + mDeviceName.hashCode();
		result = 31 * result + mId.hashCode();
		result = 31 * result + mPlayServicesVersion.hashCode();
		result = 31 * result + mSimOperator.hashCode();
		return result;
	}
}
