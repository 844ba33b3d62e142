/*
 * Builds the JSON body that registers one account for push notifications. The outer object carries
 * a status, the login, fixed platform and application values, the push token, a session cookie and
 * a nested settings tree. Each nested class extends PushSettings and serialises itself in toJson,
 * and each parent calls its children's toJson, giving Settings → Capabilities → CanMail → three
 * Filters, plus ClientInfo and BadgeSettings. Device and preference data are read once in the
 * constructors from the Context, so an instance is a snapshot. Only the cookie can change later,
 * and setCookie must run before toJson for the mpop key to carry it.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.android.gms.common.GoogleApiAvailability;

import gmail.google.mail.app.R;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.connectivity.DeviceUtils;
import ru.pelraro.connectivity.Md5Hasher;
import ru.pelraro.deviceinfo.DeviceInfoReader;
import ru.pelraro.fragments.mailbox.newmail.FeedbackFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.FoldersPushFilterActivity;

public final class RootPushSettings extends PushSettings {

    /**
     * Values for the status key; the constructor always sets STATUS_ON.
     */
    public static final int STATUS_OFF = -1;
    public static final int STATUS_ON = 0;
    static final String JSON_KEY_MPOP = "mpop";
    private static final String JSON_VALUE_PLATFORM = "android";
    private static final String JSON_VALUE_APPLICATION = "mail_gmail";
    static final String JSON_KEY_STATUS = "status";
    static final String JSON_KEY_ACCOUNT = "account";
    static final String JSON_KEY_PLATFORM = "platform";
    static final String JSON_KEY_APPLICATION = "application";
    static final String JSON_KEY_TOKEN = "token";
    static final String JSON_KEY_SETTINGS = "settings";

    private final int mStatus;
    private final String mToken;
    private final String mLogin;
    private final Settings mSettings;
    /**
     * The only mutable field: it stays null until setCookie is called, and every later toJson
     * reads its current value.
     */
    private String mCookie;


    public RootPushSettings(Context context, boolean canMailEnabled, String login, String token) {
        mStatus = STATUS_ON;
        mToken = token;
        mLogin = login;
        // The device id is read once here and handed down to Settings, which sends it as
        // device_id.
        final String deviceId = getDeviceId(context);
        mSettings = new Settings(context, canMailEnabled, deviceId, login);
    }

    public String getDeviceId(Context context) {
        return new DeviceInfoReader().getDeviceId(context);
    }

    public void setCookie(String cookie) {
        mCookie = cookie;
    }

    private String getCookieStr() {
        return mCookie;
    }

    public String getLogin() {
        return mLogin;
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(JSON_KEY_STATUS, mStatus);
            result.put(JSON_KEY_ACCOUNT, mLogin);
            result.put(JSON_KEY_PLATFORM, JSON_VALUE_PLATFORM);
            result.put(JSON_KEY_APPLICATION, JSON_VALUE_APPLICATION);
            result.put(JSON_KEY_TOKEN, mToken);
            result.put(JSON_KEY_SETTINGS, mSettings.toJson());
            // The session cookie goes under mpop. Because it is read at serialisation time,
            // calling setCookie after construction changes toString, equals and the JSON sent.
            result.put(JSON_KEY_MPOP, getCookieStr());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;

    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RootPushSettings)) return false;

        RootPushSettings that = (RootPushSettings) o;

        // Two instances are equal when their full serialised text matches, including token, cookie
        // and all device data. Each call rebuilds the whole JSON tree on both sides, so the
        // comparison is not cheap.
        return toString().equals(that.toString());
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Hashes only the nested settings text and ignores status, login, token and cookie.
        // Objects that are equal under equals serialise identical settings, so they still share a
        // hash.
        result = 31 * result + mSettings.toString().hashCode();
        return result;
    }

    /**
     * Device-level block: capabilities, client description, badge settings, device id, advertising
     * id and the gcm_key string resource.
     */
    static final class Settings extends PushSettings {

        static final String JSON_KEY_CAPABILITIES = "capabilities";
        static final String JSON_KEY_CLIENT = "client";
        static final String JSON_KEY_BADGE = "badge";
        static final String JSON_KEY_DEVICE_ID = "device_id";
        static final String JSON_KEY_IDFA = "idfa";

        private final Capabilities mCapabilities;
        private final ClientInfo mClient;
        private final BadgeSettings mBadge;
        private final String mDeviceId;
        private final String mAdvertisingId;
        static final String JSON_KEY_GCM_KEY = "gcm_key";
        private final String mGcmKey;

        public Settings(Context context, boolean canMailEnabled, String deviceId, String login) {
            mCapabilities = new Capabilities(context, canMailEnabled, login);
            mClient = new ClientInfo(context);
            mBadge = new BadgeSettings();
            mDeviceId = deviceId;
            // The advertising id and the gcm key are written through putIfExist, unlike device_id,
            // which is put directly.
            mAdvertisingId = DeviceUtils.getAdvertisingId(context);
            mGcmKey = context.getResources().getString(R.string.gcm_key);
        }

        @Override
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put(JSON_KEY_CAPABILITIES, mCapabilities.toJson());
                result.put(JSON_KEY_CLIENT, mClient.toJson());
                result.put(JSON_KEY_BADGE, mBadge.toJson());
                result.put(JSON_KEY_DEVICE_ID, mDeviceId);
                putIfExist(result, JSON_KEY_IDFA, mAdvertisingId);
                putIfExist(result, JSON_KEY_GCM_KEY, mGcmKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * Describes what the account may be notified about. When canMailEnabled is false, no CanMail
     * is built and can_mail is sent as the integer 0 instead of an object.
     */
    static final class Capabilities extends PushSettings {

        static final String JSON_KEY_CAN_MAIL = "can_mail";
        static final String JSON_KEY_PUSH_DELIVERY_RANGE = "PushDeliveryTimeRange";

        private final CanMail mCanMail;
        private final boolean mAllTimeEnabled;
        private String mTimeRange;

        public Capabilities(Context context, boolean canMailEnabled, String login) {
            mCanMail = canMailEnabled ? new CanMail(context, login) : null;
            // mAllTimeEnabled is fixed to true, so the branch below does not run, mTimeRange stays
            // null and PushDeliveryTimeRange is not added in toJson.
            mAllTimeEnabled = true;
            if (!mAllTimeEnabled) {
                mTimeRange = BaseSettingsActivity.getPushDeliveryTimeRange(context);
            }
        }

        @Override
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                // The 0 is boxed so that both branches of the conditional are objects, and
                // JSONObject.put(String, Object) receives either the number or the nested object.
                result.put(JSON_KEY_CAN_MAIL, mCanMail == null ? Integer.valueOf(0) : mCanMail.toJson());
                if (!mAllTimeEnabled)
                    result.put(JSON_KEY_PUSH_DELIVERY_RANGE, mTimeRange);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    static final class CanMail extends PushSettings {

        static final String JSON_KEY_FILTER = "Filter";
        static final String JSON_KEY_FILTER_LIST = "filterList";
        static final String JSON_KEY_EXCLUDE_LIST = "excludeList";
        static final String JSON_KEY_FOLDER = "Folder";
        static final String JSON_KEY_SOCIAL_NETWORK = "SocialNetwork";
        static final String JSON_KEY_SOCIAL_SERVICE = "SocialService";

        private final Filter mFolder;
        private final Filter mSocialNet;
        private final Filter mSocialService;

        /**
         * Reads the per-login folder ids and the app-wide excluded social networks and services,
         * plus three on/off switches from preferences. Each set becomes one Filter paired with its
         * switch.
         */
        public CanMail(Context context, String login) {
            Set<String> folderIds = FoldersPushFilterActivity.getPushFilterFolderIds(context, login);
            Set<String> snIds = BaseSettingsActivity.getPushExcludedSocialNetworks(context);
            Set<String> ssIds = BaseSettingsActivity.getPushExcludedSocialServices(context);
            boolean isMailsEnabled = BaseSettingsActivity.isPushForMailsEnabled(context);
            boolean isNetworksEnabled = BaseSettingsActivity.isPushForSocialNetworksEnabled(context);
            boolean isServicesEnabled = BaseSettingsActivity.isPushForSocialServicesEnabled(context);
            // Folders use the filterList key, so the ids listed are the ones to include. Both
            // social filters use excludeList, so their ids are the ones to skip.
            mFolder = new Filter(JSON_KEY_FILTER_LIST, folderIds.toArray(), isMailsEnabled);
            mSocialNet = new Filter(JSON_KEY_EXCLUDE_LIST, snIds.toArray(), isNetworksEnabled);
            mSocialService = new Filter(JSON_KEY_EXCLUDE_LIST, ssIds.toArray(), isServicesEnabled);
        }

        @Override
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            JSONObject filterObj = new JSONObject();
            try {
                filterObj.put(JSON_KEY_FOLDER, mFolder.toJson());
                filterObj.put(JSON_KEY_SOCIAL_NETWORK, mSocialNet.toJson());
                filterObj.put(JSON_KEY_SOCIAL_SERVICE, mSocialService.toJson());
                result.put(JSON_KEY_FILTER, filterObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * One filter entry: an id array under a caller-chosen key next to an enabled flag.
     */
    static final class Filter extends PushSettings {

        static final String JSON_KEY_ENABLED = "enabled";

        private final boolean mEnabled;
        private final Object[] mOptions;
        private final String mArrayName;

        public Filter(String name, Object[] options, boolean enabled) {
            mArrayName = name;
            mOptions = options;
            mEnabled = enabled;
        }

        @Override
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put(mArrayName, getJsonIds());
                result.put(JSON_KEY_ENABLED, mEnabled);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        private JSONArray getJsonIds() throws JSONException {
            // The ids are printed with Arrays.toString and parsed back as JSON. For example, {"1",
            // "5"} becomes "[1, 5]", which yields an array of the numbers 1 and 5. An empty set
            // gives "[]" and null gives an empty array. If the text does not parse, the
            // JSONException ends toJson early, and the result has neither key.
            return mOptions == null ? new JSONArray() : new JSONArray(Arrays.toString(mOptions));
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * A fixed badge setting: status is always true and mode is always "unread".
     */
    static final class BadgeSettings extends PushSettings {

        static final String JSON_KEY_STATUS = "status";
        static final String JSON_KEY_MODE = "mode";
        private static final String JSON_VALUE_MODE = "unread";

        @Override
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put(JSON_KEY_STATUS, true);
                result.put(JSON_KEY_MODE, JSON_VALUE_MODE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * Describes the app and device. Every value is computed once in the constructor, and toJson
     * only copies the values out.
     */
    static final class ClientInfo extends PushSettings {

        static final String JSON_KEY_LANG = "lang";
        static final String JSON_KEY_VERSION = "version";
        static final String JSON_KEY_INFO = "info";
        static final String JSON_KEY_EXTRA = "extra";
        static final String JSON_KEY_NAME = "name";
        static final String JSON_KEY_TYPE = "type";
        static final String JSON_KEY_CONNECT_ID = "connectid";
        static final String JSON_KEY_PLATFORM = "platform";
        static final String JSON_KEY_PLAY_SERVICES_ID = "playservices";
        static final String JSON_VALUE_PHONE_TYPE_CDMA = "CDMA";
        static final String JSON_VALUE_PHONE_TYPE_SIP = "SIP";
        static final String JSON_VALUE_PHONE_TYPE_GSM = "GSM";
        static final String JSON_VALUE_PHONE_TYPE_DEFAULT = "NONE";
        static final String JSON_VALUE_TYPE = "Smartphone";

        private final String mVersion;
        private final String mName;
        private final String mType;
        private final String mLanguage;
        private final String mDistributor;
        private final String mPlayServicesVersion;
        private final String mSimOperator;
        private final String mInfo;
        private final String mPlatform = "Android " + Build.VERSION.RELEASE;

        private final String  mScreen;
        private final String  mDevice;
        private final String mCamera /* cameras count */;
        private final String mPhoneModule; // GSM, CDMA, SIP or NONE

        public ClientInfo(Context context) {
            mVersion = context.getResources().getString(R.string.app_version);
            mName = context.getPackageName();
            mType = JSON_VALUE_TYPE;

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Screen size in density-independent units from float division. For example, 1080×1920
            // px at density 3.0 gives "360.0x640.0".
            mScreen = metrics.widthPixels / metrics.density + "x" + metrics.heightPixels / metrics.density;
            mDevice = FeedbackFragment.getDeviceInfo();
            mCamera = getCamerasCount() + " cameras";
            mPhoneModule = getPhoneType(context);
            Locale locale = Locale.getDefault();
            // Language and country joined by an underscore, e.g. "en_US". A locale with no country
            // gives "en_".
            mLanguage = locale.getLanguage() + "_" + locale.getCountry();
            mDistributor = "gmail-app";
            // A single semicolon-joined summary, e.g. device text + ";2 cameras;360.0x640.0;GSM".
            // It is the only place the screen, camera count and phone type are sent.
            mInfo = mDevice + ";" + mCamera + ";" + mScreen + ";" + mPhoneModule;
            // This is the Play services client library version compiled into the app, not the
            // version installed on the device.
            mPlayServicesVersion = String.valueOf(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            mSimOperator = retrieveSimOperator(context);
        }

        private String retrieveSimOperator(Context context) {
            String simOperator = null;
            try {
                // An IllegalStateException from the telephony call is swallowed, and the operator
                // stays null.
                simOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
            } catch (IllegalStateException e) {
                //nothing
            }
            return simOperator;
        }

        private static int getCamerasCount() {
            return Camera.getNumberOfCameras();
        }

        private String getSimOperator() {
            // The operator code is sent only as the result of Md5Hasher.md5OrNull, never as the
            // raw value.
            return Md5Hasher.md5OrNull(mSimOperator);
        }

        private String getPlayServicesVersion() {
            return mPlayServicesVersion;
        }

        private static String getPhoneType(Context context) {
            // Maps TelephonyManager's phone type to a label. Any other value, such as
            // PHONE_TYPE_NONE, becomes "NONE".
            switch (((TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE))).getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_CDMA:
                    return JSON_VALUE_PHONE_TYPE_CDMA;
                case TelephonyManager.PHONE_TYPE_GSM:
                    return JSON_VALUE_PHONE_TYPE_GSM;
                case TelephonyManager.PHONE_TYPE_SIP:
                    return JSON_VALUE_PHONE_TYPE_SIP;
                default:
                    return JSON_VALUE_PHONE_TYPE_DEFAULT;
            }
        }

        @Override
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put(JSON_KEY_INFO, mInfo);
                result.put(JSON_KEY_PLATFORM, mPlatform);
                result.put(JSON_KEY_VERSION, mVersion);
                result.put(JSON_KEY_NAME, mName);
                result.put(JSON_KEY_TYPE, mType);
                result.put(JSON_KEY_LANG, mLanguage);
                // The extra key carries the fixed distributor string "gmail-app".
                result.put(JSON_KEY_EXTRA, mDistributor);
                putIfExist(result, JSON_KEY_PLAY_SERVICES_ID, getPlayServicesVersion());
                putIfExist(result, JSON_KEY_CONNECT_ID, getSimOperator());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }
}
