package ru.pelraro.fragments.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import gmail.google.mail.app.R;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.uikit.dialog.CustomDialog;
import ru.pelraro.util.log.Level;

/**
 * Base of every settings screen (a preference activity that follows the orientation setting,
 * listens to preference changes while resumed and tells its preferences when it is destroyed),
 * and the one place where the whole app reads and writes the user's settings in the default
 * shared preferences.
 */
public abstract class BaseSettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, ActivityDestroyCallbacks {

    public static final String KEY_PUSH = "push";
    public static final String KEY_PUSH_DONT_DISTURB = "push_dont_disturb";
    public static final String KEY_PUSH_BORDER_FROM = "push_border_from";
    public static final String KEY_PUSH_BORDER_TO = "push_border_to";
    public static final String KEY_PUSH_FILTRATION_FOLDER = "push_filtration_folder_screen";
    public static final String KEY_PUSH_FILTRATION_SOCIAL = "push_filtration_social_screen";
    public static final String KEY_PUSH_FILTRATION_COUPON = "push_filtration_coupon_screen";
    /** Checked (excluded) social network ids, written by SocialPushFilterActivity. */
    public static final String KEY_PUSH_EXCLUDED_SOCIAL_NETWORKS = "push_filtration_social_set";
    /** Checked (excluded) social service ids, written by SocialPushFilterActivity. */
    public static final String KEY_PUSH_EXCLUDED_SOCIAL_SERVICES = "push_filtration_coupon_set";
    private static final String KEY_PUSH_POLLING_PERIOD = "push_polling_period";
    public static final String KEY_PUSH_CHECK_INTERVAL = "prefs_key_push_check_interval";
    public static final String KEY_PREFETCH_ATTACH = "prefs_key_prefetch_attach";
    public static final String KEY_APPEARANCE_AVATAR = "prefs_key_appearance_avatar";
    public static final String KEY_APPEARANCE_SNIPPETS = "prefs_key_appearance_snippets";
    public static final String KEY_LARGE_AVATARS = "prefs_key_appearance_large_avatars";
    public static final String KEY_ADDRESSBOOK_SYNC = "addressbook_sync";
    public static final String KEY_ADD_SENDER_TO_CONTACTS = "prefs_key_add_sender_to_contacts";
    public static final String KEY_EXTERNAL_BROWSER = "prefs_key_external_browser";
    public static final String KEY_SCREEN_ORIENTATION = "prefs_key_screen_orientation";
    public static final String KEY_ANIMATION = "prefs_key_animation";
    public static final String KEY_UNDO_DELAY = "prefs_key_undo_delay";
    public static final String KEY_ADS = "dont_use_this_password_jgeVjtimgjvjxm";
    public static final String KEY_PLATES = "prefs_key_plates";
    public static final String KEY_HIDE_HEADER = "prefs_key_hide_header";
    public static final String KEY_ARCHIVE = "google_archive";
    public static final String KEY_MAIL_RESOURCES = "prefs_key_mail_resources";
    public static final String KEY_SPAM_CONFIRMATION = "dialog_mark_spam";
    public static final String KEY_MOVE_TO_BIN_CONFIRMATION = "dialog_move_to_bin";
    public static final String KEY_FILE_LOG_LEVEL = "prefs_key_file_log_level";
    public static final String KEY_FILE_LOG_DIRECTORY = "prefs_key_file_log_directory";
    public static final String KEY_FILE_LOG_HOST = "prefs_key_file_log_host";
    public static final String KEY_LOG_DEBUG_MODE = "key_pref_log_debug_mode";
    public static final String KEY_SPLASH_DELAY = "prefs_key_splash_delay";
    public static final String KEY_DB_SHRINK_DELAY = "prefs_key_db_shrink_delay";
    public static final String KEY_RATE_DIALOG_DELAY = "prefs_key_rate_dialog_delay_after_update";
    public static final String KEY_PREVIEW_CACHE_SECONDS = "prefs_key_preview_cache_seconds";
    public static final String KEY_CONFIGURATION_TIMESTAMP = "configuration_update_time";
    public static final String KEY_PREFERENCES_INITIALIZED = "preferences_initialized";
    public static final String KEY_LAUNCH_COUNT = "launch_count";
    public static final String KEY_FACEBOOK_LIKE_RESULT = "facebook_like_result";
    public static final String KEY_PLUS_ONE_RESULT = "plus_one_result";

    private static final long DEFAULT_UNDO_DELAY = 4000L;
    private static final long DEFAULT_RATE_DIALOG_DELAY = 3 * DateUtils.DAY_IN_MILLIS;

    private final List<PreferenceManager.OnActivityDestroyListener> mDestroyListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getScreenOrientation(this));
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        List<PreferenceManager.OnActivityDestroyListener> listeners = new ArrayList<>(mDestroyListeners);
        mDestroyListeners.clear();
        for (PreferenceManager.OnActivityDestroyListener listener : listeners) {
            listener.onActivityDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Subclasses that show summaries of stored values override this; the base reacts to nothing.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void addDestroyListener(PreferenceManager.OnActivityDestroyListener listener) {
        if (!mDestroyListeners.contains(listener)) {
            mDestroyListeners.add(listener);
        }
    }

    @Override
    public void removeDestroyListener(PreferenceManager.OnActivityDestroyListener listener) {
        mDestroyListeners.remove(listener);
    }

    // ---------------------------------------------------------------- root settings screen

    /**
     * The "push" entry opens the notification settings screen as a switch screen.
     */
    protected void initGeneralPreferences() {
        Preference push = findPreference(KEY_PUSH);
        if (push != null) {
            Intent intent = new Intent(this, PushSettingsActivity.class);
            intent.putExtra("extra_key", KEY_PUSH);
            intent.putExtra("extra_title", getString(R.string.mapp_set_notif));
            intent.putExtra("extra_default_value", getResources().getBoolean(R.bool.push_preference_default));
            push.setIntent(intent);
        }
        Preference orientation = findPreference(KEY_SCREEN_ORIENTATION);
        if (orientation != null) {
            orientation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setRequestedOrientation(parseOrientation(String.valueOf(newValue)));
                    return true;
                }
            });
        }
    }

    /**
     * Entries of the per-account screens open them.
     */
    protected void initAccountPreferences() {
        setPreferenceTarget("threads", ThreadPreferenceActivity.class);
        setPreferenceTarget("subscript", SubscriptPreferenceActivity.class);
        setPreferenceTarget("transport", TransportPreferenceActivity.class);
        setPreferenceTarget("save_sent_imap", SentMsgImapSettingsActivity.class);
        setPreferenceTarget("name_and_avatar", AccountAvatarAndNameActivity.class);
        setPreferenceTarget("security", SecuritySettingsActivity.class);
    }

    /**
     * The prefetch and image lists show their current entry.
     */
    protected void initMailPreferences() {
        bindEntrySummary(KEY_PREFETCH_ATTACH);
        bindEntrySummary("show_images_settings_pref");
    }

    /**
     * The log and maintenance entries are for alpha and debug builds; elsewhere the "debug"
     * category is removed.
     */
    protected void initDebugPreferences() {
        Preference debug = findPreference("debug");
        if (debug != null && !ru.pelraro.SignalIndicatorManager.isAlphaOrDebugBuild()) {
            getPreferenceScreen().removePreference(debug);
        }
    }

    /**
     * The protection entry shows whether a PIN is set.
     */
    protected void initProtectionPreferences() {
        Preference protection = findPreference("protection");
        if (protection != null) {
            protection.setSummary(getStateSummary(ProtectionSettingsActivity.isPinEnabled(this), this));
        }
    }

    private void setPreferenceTarget(String key, Class<? extends Activity> target) {
        Preference preference = findPreference(key);
        if (preference != null && preference.getIntent() == null) {
            preference.setIntent(new Intent(this, target));
        }
    }

    private void bindEntrySummary(String key) {
        Preference preference = findPreference(key);
        if (preference instanceof android.preference.ListPreference) {
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    android.preference.ListPreference list = (android.preference.ListPreference) preference;
                    int index = list.findIndexOfValue(String.valueOf(newValue));
                    preference.setSummary(index >= 0 ? list.getEntries()[index] : null);
                    return true;
                }
            });
        }
    }

    // ---------------------------------------------------------------- messages

    public static String getStateSummary(boolean enabled, Context context) {
        return context.getString(enabled ? R.string.switch_compat_label_on : R.string.switch_compat_label_off);
    }

    public static String getPushSummary(boolean enabled, Context context) {
        return getStateSummary(enabled, context);
    }

    /**
     * "On" with the quiet hours, e.g. "23:00 - 08:00", or "off".
     */
    public static String getDontDisturbSummary(SharedPreferences preferences, Context context) {
        if (!preferences.getBoolean(KEY_PUSH_DONT_DISTURB, false)) {
            return getStateSummary(false, context);
        }
        return formatTime(getSilentRangeValue(preferences, KEY_PUSH_BORDER_FROM)) + " - "
                + formatTime(getSilentRangeValue(preferences, KEY_PUSH_BORDER_TO));
    }

    public static void showNoConnectionMessage(Context context) {
        Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
    }

    public static void handleNoNetwork(Context context) {
        showNoConnectionMessage(context);
    }

    public static void showPushServiceUnavailableMessage(Context context) {
        Toast.makeText(context, R.string.push_service_unavailable, Toast.LENGTH_LONG).show();
    }

    public static void showNoNetworkDialog(Activity activity) {
        showMessageDialog(activity, R.string.network_error);
    }

    public static void showPushNotRegisteredDialog(Activity activity) {
        showMessageDialog(activity, R.string.push_not_registered);
    }

    private static void showMessageDialog(Activity activity, int message) {
        new CustomDialog.DialogBuilder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    // ---------------------------------------------------------------- push

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isPushEnabled(Context context) {
        return prefs(context).getBoolean(KEY_PUSH, context.getResources().getBoolean(R.bool.push_preference_default));
    }

    public static boolean isDontDisturbEnabled(Context context) {
        return prefs(context).getBoolean(KEY_PUSH_DONT_DISTURB, false);
    }

    /**
     * Today's moment of the start of the quiet hours (stored as by TimePreference.encodeTime).
     */
    public static long getSilentRangeStart(Context context) {
        return toTodayMillis(getSilentRangeValue(prefs(context), KEY_PUSH_BORDER_FROM));
    }

    public static long getSilentRangeEnd(Context context) {
        return toTodayMillis(getSilentRangeValue(prefs(context), KEY_PUSH_BORDER_TO));
    }

    /**
     * The quiet hours as "HH:mm-HH:mm".
     */
    public static String getPushDeliveryTimeRange(Context context) {
        SharedPreferences preferences = prefs(context);
        return formatTime(getSilentRangeValue(preferences, KEY_PUSH_BORDER_FROM)) + "-"
                + formatTime(getSilentRangeValue(preferences, KEY_PUSH_BORDER_TO));
    }

    private static long getSilentRangeValue(SharedPreferences preferences, String key) {
        long defaultValue = KEY_PUSH_BORDER_FROM.equals(key)
                ? TimePreference.encodeTime(23, 0) : TimePreference.encodeTime(8, 0);
        return preferences.getLong(key, defaultValue);
    }

    private static long toTodayMillis(long encodedTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, TimePreference.decodeHour(encodedTime));
        calendar.set(Calendar.MINUTE, TimePreference.decodeMinute(encodedTime));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static String formatTime(long encodedTime) {
        return String.format(Locale.US, "%02d:%02d",
                TimePreference.decodeHour(encodedTime), TimePreference.decodeMinute(encodedTime));
    }

    public static boolean isPushForMailsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_PUSH_FILTRATION_FOLDER, false);
    }

    public static boolean isPushForSocialNetworksEnabled(Context context) {
        return prefs(context).getBoolean(KEY_PUSH_FILTRATION_SOCIAL, false);
    }

    public static boolean isPushForSocialServicesEnabled(Context context) {
        return prefs(context).getBoolean(KEY_PUSH_FILTRATION_COUPON, false);
    }

    public static Set<String> getPushExcludedSocialNetworks(Context context) {
        return new HashSet<>(prefs(context).getStringSet(KEY_PUSH_EXCLUDED_SOCIAL_NETWORKS, Collections.<String>emptySet()));
    }

    public static Set<String> getPushExcludedSocialServices(Context context) {
        return new HashSet<>(prefs(context).getStringSet(KEY_PUSH_EXCLUDED_SOCIAL_SERVICES, Collections.<String>emptySet()));
    }

    /**
     * How often the push token is checked, in milliseconds; a day unless overridden.
     */
    public static long getCheckInterval(Context context) {
        return prefs(context).getLong(KEY_PUSH_CHECK_INTERVAL, AlarmManager.INTERVAL_DAY);
    }

    /**
     * The period of the local push polling, in seconds; 0 when it is off.
     */
    public static int getPushPollingPeriod(Context context) {
        return prefs(context).getInt(KEY_PUSH_POLLING_PERIOD, 0);
    }

    // ---------------------------------------------------------------- threads

    public static boolean isThreadsEnabled(Context context) {
        return ThreadPreferenceActivity.isCurrentThreadsEnabled(context);
    }

    public static boolean isThreadModeEnabled(Context context) {
        return isThreadsEnabled(context);
    }

    public static boolean isThreadsModeEnabled(Context context) {
        return isThreadsEnabled(context);
    }

    // ---------------------------------------------------------------- mail list and reader

    public static boolean isAppearanceAvatarsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_APPEARANCE_AVATAR,
                context.getResources().getBoolean(R.bool.prefs_appearance_avatar_default_value));
    }

    public static boolean isAvatarsEnabled(Context context) {
        return isAppearanceAvatarsEnabled(context);
    }

    public static boolean isAppearanceSnippetsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_APPEARANCE_SNIPPETS, true);
    }

    public static boolean isSnippetsEnabled(Context context) {
        return isAppearanceSnippetsEnabled(context);
    }

    public static boolean isLargeAvatars(Context context) {
        return prefs(context).getBoolean(KEY_LARGE_AVATARS, false);
    }

    public static PrefetchAttach getPrefetchAttach(Context context) {
        String value = prefs(context).getString(KEY_PREFETCH_ATTACH, PrefetchAttach.WIFI.name());
        try {
            return PrefetchAttach.valueOf(value);
        } catch (IllegalArgumentException e) {
            return PrefetchAttach.WIFI;
        }
    }

    public static boolean isAddSenderToContactsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ADD_SENDER_TO_CONTACTS, true);
    }

    public static boolean isContactsSyncEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ADDRESSBOOK_SYNC,
                context.getResources().getBoolean(R.bool.prefs_addressbook_sync));
    }

    public static boolean isExternalBrowserEnabled(Context context) {
        return prefs(context).getBoolean(KEY_EXTERNAL_BROWSER, false);
    }

    public static boolean isSpamConfirmationEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SPAM_CONFIRMATION, true);
    }

    public static boolean isMoveToBinConfirmationEnabled(Context context) {
        return prefs(context).getBoolean(KEY_MOVE_TO_BIN_CONFIRMATION, true);
    }

    public static boolean isArchiveEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ARCHIVE, false);
    }

    /**
     * How long a mail action can be undone, in milliseconds.
     */
    public static Long getUndoDelay(Context context) {
        return prefs(context).getLong(KEY_UNDO_DELAY, DEFAULT_UNDO_DELAY);
    }

    /**
     * Seconds an attachment preview stays cached; 0 leaves it to the server's headers.
     */
    public static int getCacheSeconds(Context context) {
        return prefs(context).getInt(KEY_PREVIEW_CACHE_SECONDS, 0);
    }

    // ---------------------------------------------------------------- screen

    public static int getScreenOrientation(Context context) {
        return parseOrientation(prefs(context).getString(KEY_SCREEN_ORIENTATION, "auto"));
    }

    static int parseOrientation(String value) {
        if ("portrait".equals(value)) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if ("landscape".equals(value)) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * The duration of the toolbar slide, in milliseconds; 0 with animations turned off.
     */
    public static int getActionBarMode(Context context) {
        return prefs(context).getBoolean(KEY_ANIMATION, true)
                ? context.getResources().getInteger(android.R.integer.config_shortAnimTime) : 0;
    }

    public static long getSplashDelay(Context context) {
        return prefs(context).getLong(KEY_SPLASH_DELAY, 0L);
    }

    // ---------------------------------------------------------------- ads and plates

    public static boolean isAdsSettingEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ADS, true);
    }

    public static boolean isAdsEnabled(Context context) {
        return isAdsSettingEnabled(context);
    }

    public static boolean isAdvertisingEnabled(Context context) {
        return isAdsSettingEnabled(context);
    }

    public static boolean isPlatesEnabled(Context context) {
        return prefs(context).getBoolean(KEY_PLATES, true);
    }

    public static boolean isHeaderHidden(Context context) {
        return prefs(context).getBoolean(KEY_HIDE_HEADER, false);
    }

    /**
     * The system-wide automatic sync is off.
     */
    public static boolean isSyncDisabled(Context context) {
        return !ContentResolver.getMasterSyncAutomatically();
    }

    /**
     * The app is locked with a PIN.
     */
    public static boolean isAuthLocked(Context context) {
        return ProtectionSettingsActivity.isPinEnabled(context);
    }

    public static void setFacebookLikeResult(Context context, boolean liked) {
        prefs(context).edit().putBoolean(KEY_FACEBOOK_LIKE_RESULT, liked).apply();
    }

    public static void setPlusOneResult(Context context, boolean plusOne) {
        prefs(context).edit().putBoolean(KEY_PLUS_ONE_RESULT, plusOne).apply();
    }

    /**
     * The number of app launches, as counted by the rate dialog.
     */
    public static long getLaunchCount(Context context) {
        return prefs(context).getLong(KEY_LAUNCH_COUNT, 0L);
    }

    public static long getRateDialogDelayAfterUpdate(Context context) {
        return prefs(context).getLong(KEY_RATE_DIALOG_DELAY, DEFAULT_RATE_DIALOG_DELAY);
    }

    // ---------------------------------------------------------------- app state

    public static boolean isMailResourcesEnabled(Context context) {
        return prefs(context).getBoolean(KEY_MAIL_RESOURCES, true);
    }

    public static long getConfigurationTimestamp(Context context) {
        return prefs(context).getLong(KEY_CONFIGURATION_TIMESTAMP, 0L);
    }

    public static void saveConfigurationUpdateTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_CONFIGURATION_TIMESTAMP, time).apply();
    }

    /**
     * Writes the defaults of the settings screens once, so that values read before the user ever
     * opened them agree with what the screens show.
     */
    public static void initPreferences(Context context) {
        if (!prefs(context).getBoolean(KEY_PREFERENCES_INITIALIZED, false)) {
            PreferenceManager.setDefaultValues(context, R.xml.preference, true);
        }
    }

    public static void setPreferencesInitialized(Context context, boolean initialized) {
        prefs(context).edit().putBoolean(KEY_PREFERENCES_INITIALIZED, initialized).apply();
    }

    /**
     * Removes what is stored for one account when it is deleted.
     */
    public static void clearSettingsForLogin(Context context, String login) {
        FoldersPushFilterActivity.FolderPrefKeys folderKeys = new FoldersPushFilterActivity.FolderPrefKeys(login);
        prefs(context).edit()
                .remove(ThreadPreferenceActivity.buildThreadsValueKey(login))
                .remove(ThreadPreferenceActivity.buildThreadsTimeKey(login))
                .remove(SentMsgImapSettingsActivity.buildPreferenceKey(login))
                .remove(LoginPreference.getSubscriptKey(login))
                .remove(folderKeys.getKey())
                .remove(folderKeys.getReservedKey())
                .apply();
    }

    // ---------------------------------------------------------------- logs and maintenance

    public static long getDbShrinkDelay(Context context) {
        return prefs(context).getLong(KEY_DB_SHRINK_DELAY, 0L);
    }

    public static int getFileLogLevel(Context context) {
        String level = prefs(context).getString(KEY_FILE_LOG_LEVEL, Level.OFF.name());
        try {
            return Level.valueOf(level).getValue();
        } catch (IllegalArgumentException e) {
            return Level.OFF.getValue();
        }
    }

    /**
     * The directory that holds the "logs" folder of the file logger.
     */
    public static String getLogsParentDirectory(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The file log directory chosen in settings, else the canonical logs parent directory.
     */
    public static String readFileLogDirectory(Context context) throws IOException {
        String stored = prefs(context).getString(KEY_FILE_LOG_DIRECTORY, null);
        return TextUtils.isEmpty(stored) ? new File(getLogsParentDirectory(context)).getCanonicalPath() : stored;
    }

    /**
     * Where file logs are sent: the stored host, else the debug-mode log host.
     */
    public static String getFileLogHost(Context context) {
        String stored = prefs(context).getString(KEY_FILE_LOG_HOST, null);
        if (!TextUtils.isEmpty(stored)) {
            return stored;
        }
        MobileUrlBuilder builder = new MobileUrlBuilder(context, "logdebugmode");
        return builder.getScheme() + "://" + builder.getHost();
    }

    public static boolean isLogDebugModeEnabled(Context context) {
        return prefs(context).getBoolean(KEY_LOG_DEBUG_MODE, false);
    }

    public static void setDebugMode(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_LOG_DEBUG_MODE, enabled).apply();
    }

    // ---------------------------------------------------------------- values

    /**
     * Who may see a notification on the lock screen; the mode is a notification visibility.
     */
    public enum PushPrivacy {
        PUBLIC(NotificationCompat.VISIBILITY_PUBLIC),
        SECRET(NotificationCompat.VISIBILITY_SECRET);

        private final int mMode;

        PushPrivacy(int mode) {
            mMode = mode;
        }

        public int getMode() {
            return mMode;
        }
    }

    /**
     * What a notification does during the quiet hours.
     */
    public enum PushDisturbMode {
        /** Shown without sound. */
        SILENT,
        /** Not shown. */
        DONT_SHOW
    }

    /**
     * When attachments are fetched ahead of being opened.
     */
    public enum PrefetchAttach {
        ALWAYS,
        WIFI,
        NEVER
    }
}
