/*
 * Settings screen for app protection: turning the PIN on or off, changing it, choosing the lock
 * timeout and enabling fingerprint unlock. The PIN, the timeout name and the fingerprint flag live
 * in the pin storage from CommonDataManager. The last PIN entry time and the screen protection
 * flag live in default shared preferences, and static helpers let other screens read and reset
 * them. Enabling the PIN starts PinChangeActivity, and the checkbox is ticked only when SET_PIN
 * returns RESULT_OK. At that point, and when the PIN is disabled, notification privacy switches
 * and a snackbar offers the push settings.
 */
package ru.pelraro.fragments.settings.pin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.View;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.ListPreference;
import ru.pelraro.fragments.settings.PushSettingsActivity;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ShowNotificationTask;

@LogConfig(logLevel = Level.D, logTag = "ProtectionSettingsActivity")
public class ProtectionSettingsActivity extends BaseSettingsActivity {
    /**
     * Four of these keys are looked up with findPreference and cast, so they must match keys in
     * R.xml.protection_preference; a mismatch throws in onCreate.
     */
    private static final String PIN_ENABLE_SETTINGS_KEY = "app_protection_pin_enable";
    private static final String PIN_CHANGE_SETTINGS_KEY = "app_protection_pin_change";
    private static final String PIN_TIMEOUT_SETTINGS_KEY = "app_protection_pin_lock_timeout";
    /**
     * Written straight to default shared preferences. It holds an elapsedRealtime value, or -1
     * after a reset; reads give -99 when it was never written.
     */
    private static final String PIN_LAST_ENTERED_TIME_KEY = "app_protection_pin_last_entered_time";
    private static final String FINGERPRINT_ENABLE_SETTINGS_KEY = "app_protection_fingerprint_enable";
    private static final String SCREEN_PROTECTION_SETTINGS_KEY = "app_protection_screen_enable";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: updateTimeoutPreference and bindPreferenceListeners look up preferences
        // that exist only after the XML is inflated.
        addPreferencesFromResource(R.xml.protection_preference);
        setTitle(PinProtectionPreference.getTitleResId(this));
        updateTimeoutPreference();
        bindPreferenceListeners();
        setPinEnabledChecked(isPinEnabled(this));
        // Three cases. If the permission is granted, the checkbox shows the stored value. Below M
        // a missing permission cannot be requested at runtime, so the checkbox is removed. On M
        // and newer the system is asked, and the answer arrives in onRequestPermissionsResult.
        if (Permission.USE_FINGERPRINT.isGranted(this)) {
            updateFingerprintPreference(true);
        } else if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
            updateFingerprintPreference(false);
        } else {
            Permission.USE_FINGERPRINT.request(this, RequestCode.GET_FINGERPRINT_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RequestCode.GET_FINGERPRINT_PERMISSION.id()) {
            // A cancelled request delivers an empty grantResults array, which counts as denied.
            updateFingerprintPreference(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    private void updateFingerprintPreference(boolean permissionGranted) {
        CheckBoxPreference fingerprintEnablePreference = (CheckBoxPreference) findPreference(FINGERPRINT_ENABLE_SETTINGS_KEY);
        if (permissionGranted && FingerprintHelper.isFingerprintAvailable(this)) {
            fingerprintEnablePreference.setChecked(isFingerprintEnabled(getApplicationContext()));
        } else {
            // Once the preference is removed, findPreference returns null for it, which is why
            // disablePin checks for null.
            getPreferenceScreen().removePreference(fingerprintEnablePreference);
        }
    }

    private AccountManagerPinStorage getPinStorage2() {
        return CommonDataManager.from(this).getPinStorage();
    }

    private void bindPreferenceListeners() {
        findPreference(PIN_ENABLE_SETTINGS_KEY).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final boolean isEnabled = (boolean) newValue;
                if (isEnabled) {
                    startSetPin();
                } else {
                    disablePin();
                }
                // Returning false on enabling leaves the checkbox unticked until SET_PIN succeeds
                // in onActivityResult. Disabling returns true, so the untick is kept at once.
                return !isEnabled;
            }
        });
        findPreference(PIN_CHANGE_SETTINGS_KEY).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startChangePin();
                return true;
            }
        });
        findPreference(PIN_TIMEOUT_SETTINGS_KEY).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // List values are PinExpiredTimeout names, for example MIN5, which
                // getTimeoutSummary parses with valueOf. The value is saved, then the last-entry
                // time is cleared.
                String value = (String) newValue;
                savePinTimeout(value);
                preference.setSummary(getTimeoutSummary(value));
                resetPinTimer();
                return true;
            }
        });
        CheckBoxPreference preference = (CheckBoxPreference)findPreference(FINGERPRINT_ENABLE_SETTINGS_KEY);

        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The flag goes to the pin storage; returning true also lets the checkbox keep its
                // new state.
                getPinStorage2().setFingerprintEnabled((Boolean)newValue);
                return true;
            }
        });

    }

    private void startSetPin() {
        final Intent intent = new Intent(this, PinChangeActivity.class);
        intent.setAction("action_set_pin");
        intent.putExtra(PinChangeActivity.EXTRA_KEY_PIN_CHANGE_TITLE, R.string.set_pin);
        // Only SET_PIN is handled in onActivityResult, where success ticks the checkbox.
        startActivityForResult(intent, RequestCode.SET_PIN.id());
    }

    /**
     * Runs while a PIN-off change is being accepted. It clears the PIN, unticks fingerprint if
     * that checkbox is still on screen, redraws the timeout and makes notifications public.
     */
    private void disablePin() {
        getPinStorage2().clearPin();
        final CheckBoxPreference preference = (CheckBoxPreference)findPreference(FINGERPRINT_ENABLE_SETTINGS_KEY);
        if (preference != null) {
            preference.setChecked(false);
        }
        // Re-reads the timeout from storage after clearPin, then redraws both its value and its
        // summary.
        updateTimeoutPreference();
        applyNotificationPrivacy(true);
    }

    private void startChangePin() {
        final Intent intent = new Intent(this, PinChangeActivity.class);
        intent.setAction("action_set_pin");
        intent.putExtra(PinChangeActivity.EXTRA_KEY_PIN_CHANGE_TITLE, R.string.change_pin);
        // Uses the same set action as startSetPin and differs only in title and request code.
        // onActivityResult ignores CHANGE_PIN, so a finished change leaves the checkbox and
        // privacy untouched.
        startActivityForResult(intent, RequestCode.CHANGE_PIN.id());
    }

    /**
     * Reads through the application context, so callers may pass any context.
     */
    public static boolean isPinEnabled(Context context) {
        return CommonDataManager.from(context.getApplicationContext()).getPinStorage().hasPin();
    }

    public static boolean isFingerprintEnabled(Context context) {
        return CommonDataManager.from(context.getApplicationContext()).getPinStorage().isFingerprintEnabled();
    }

    public static long getLastEnteredTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PIN_LAST_ENTERED_TIME_KEY, -99L);
    }

    public static void resetLastEnteredTime(Context context) {
        setLastEnteredTime(context, -1L);
    }

    public static void setLastEnteredTime(Context context, long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(PIN_LAST_ENTERED_TIME_KEY, value);
        editor.apply();
    }

    /**
     * Starts the lock timeout from now, after the PIN was entered right.
     */
    public static void onPinValidated(Context context) {
        // elapsedRealtime counts from boot, including deep sleep, so changing the wall clock does
        // not move it; it restarts at zero after a reboot.
        setLastEnteredTime(context, SystemClock.elapsedRealtime());
    }

    /**
     * Undoes what PIN protection set, when the PIN is lost: the lock time and the hidden
     * notification content.
     */
    public static void resetProtection(Context context) {
        resetLastEnteredTime(context);
        // Sets PushPrivacy.PUBLIC and both per-field flags on every API level. Unlike
        // applyNotificationPrivacy, it refreshes no notifications and shows no snackbar.
        PushSettingsActivity.setPushPrivacy(context, PushPrivacy.PUBLIC);
        PushSettingsActivity.setPrivacySender(context, false);
        PushSettingsActivity.setPrivacySubject(context, false);
    }

    /**
     * Screens of the app are kept out of screenshots and the recent apps list.
     */
    public static boolean isScreenProtectionEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SCREEN_PROTECTION_SETTINGS_KEY, false);
    }

    private void updateTimeoutPreference() {
        final PinExpiredTimeout pinTimeout = getPinTimeout(this);
        final ListPreference listPreference = (ListPreference)findPreference(PIN_TIMEOUT_SETTINGS_KEY);
        // The enum constant name is the list value, for example MIN1, so the summary below is
        // derived from it.
        listPreference.setValue(pinTimeout.name());
        listPreference.setSummary(getTimeoutSummary(listPreference.getValue()));
    }

    private String getTimeoutSummary(String value) {
        // valueOf throws IllegalArgumentException for a string that is not a constant name.
        return PinExpiredTimeout.valueOf(value).getSummary(this);
    }

    private void resetPinTimer() {
        resetLastEnteredTime(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RequestCode.from maps the raw int back to the enum. A cancelled set leaves the checkbox
        // unticked, because its change listener returned false.
        if (RequestCode.from(requestCode) == RequestCode.SET_PIN && resultCode == RESULT_OK) {
            setPinEnabledChecked(true);
            resetPinTimer();
            applyNotificationPrivacy(false);
        }
    }

    private void applyNotificationPrivacy(boolean isPublic) {
        // From Lollipop a single privacy mode is set. Older versions hide sender and subject
        // separately, so with isPublic false both flags become true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PushSettingsActivity.setPushPrivacy(this, isPublic ? PushPrivacy.PUBLIC : PushPrivacy.SECRET);
        } else {
            PushSettingsActivity.setPrivacySender(this, !isPublic);
            PushSettingsActivity.setPrivacySubject(this, !isPublic);
        }
        // Notifications already shown are refreshed so they follow the new privacy at once.
        ShowNotificationTask.refreshNotifications(this);
        showPrivacySnackbar(getString(
                isPublic ? R.string.notification_privacy_set_to_public : R.string.notification_privacy_set_to_secret));
    }

    private void showPrivacySnackbar(String message) {
        final View.OnClickListener settingsActionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(ProtectionSettingsActivity.this, PushSettingsActivity.class);
                intent.putExtra("extra_key", "push");
                intent.putExtra("extra_title", getString(R.string.mapp_set_notif));
                intent.putExtra("extra_default_value", getResources().getBoolean(R.bool.push_preference_default));
                startActivity(intent);
            }
        };
        // The activity's content view anchors the snackbar, and its action opens the push
        // settings.
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        snackbar.setAction(getString(R.string.settings_label), settingsActionListener);
        snackbar.show();
    }

    private void setPinEnabledChecked(boolean val) {
        ((CheckBoxPreference) findPreference(PIN_ENABLE_SETTINGS_KEY)).setChecked(val);
    }

    public static PinExpiredTimeout getPinTimeout(Context context) {
        final String pinTimeout = CommonDataManager.from(context).getPinStorage().readTimeoutPin();
        // Nothing stored gives MIN1, which is 60 000 ms. A stored string that is not a constant
        // name makes valueOf throw.
        return pinTimeout == null ? PinExpiredTimeout.MIN1 : PinExpiredTimeout.valueOf(pinTimeout);
    }

    private void savePinTimeout(String value) {
        getPinStorage2().saveTimeoutPin(value);
    }

    /**
     * The constant names are stored in the pin storage and used as list values, so renaming a
     * constant breaks saved settings. Each constant pairs a label resource with a timeout in
     * milliseconds; IMMEDIATELY is 0.
     */
    public enum PinExpiredTimeout {
        IMMEDIATELY(R.string.lock_immediately, 0),
        MIN1(R.string.lock_1min, 60 * 1000),
        MIN5(R.string.lock_5min, 5 * 60 * 1000), MIN15(R.string.lock_15min, 15 * 60 * 1000),
        MIN30(R.string.lock_30min, 30 * 60 * 1000);

        private final int mStringId;
        private final long mTimeout;

        PinExpiredTimeout(int stringId, long timeout) {
            mStringId = stringId;
            mTimeout = timeout;
        }

        public String getSummary(Context context) {
            // The label, for example lock_5min, is lowercased in the default locale and put into
            // the pin_lock_timeout_summary format.
            return context.getString(R.string.pin_lock_timeout_summary, context.getString(mStringId).toLowerCase());
        }

        public long getTimeout() {
            return mTimeout;
        }
    }
}
