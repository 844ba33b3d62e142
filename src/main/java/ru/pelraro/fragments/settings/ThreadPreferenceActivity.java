/*
 * Lists one thread-grouping checkbox per account and holds static helpers for the preference keys,
 * the enabled check and the daily sync schedule. A checkbox change does not store the value
 * itself: onPreferenceChange shows an in-progress summary, asks the data manager to set threads
 * for the login taken from the key, and returns false. The checkbox is set again from
 * onSharedPreferenceChanged when the stored flag under its key changes, and SyncCallback clears
 * the summary when the command completes, with a toast on failure. Keys are a fixed prefix plus
 * the login, so extractLoginFromKey can read the login back from a key.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import gmail.google.mail.app.R;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.AccountCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class ThreadPreferenceActivity extends BaseAccountPreferenceActivity implements Preference.OnPreferenceChangeListener {

    public static final String PREFIX_THREADS_ENABLE = "prefs_key_threads_enabled_value_";
    public static final String PREFIX_THREADS_TIME = "prefs_key_threads_enabled_time_";

    /**
     * Static so enableThreads can use it with any context and no activity; it only reports a
     * non-OK command status with a short toast.
     */
    private static class SyncFailureNotifier implements CommandCompleteListener2 {
        private final Context context;

        private SyncFailureNotifier(Context context) {
            this.context = context;
        }

        @Override
        public void onCommandComplete(BaseCommand baseCommand) {
            if (!CommandStatusHelper.statusOK(baseCommand.getResult())) {
                showSyncError();
            }
        }

        private void showSyncError() {
            Toast.makeText(context, R.string.thread_preference_sync_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An inner class because it needs the activity's findPreference to clear the summary of the
     * account the command ran for.
     */
    private class SyncCallback extends SyncFailureNotifier {
        private SyncCallback(Context context) {
            super(context);
        }

        @Override
        public void onCommandComplete(BaseCommand baseCommand) {
            super.onCommandComplete(baseCommand);
            AccountCommand command = (AccountCommand) baseCommand;

            // The account is found through the command's own data manager, and the summary is
            // cleared whether the sync succeeded or not.
            Preference preference = findPreference(getThreadsValueKey(command.getDataManager().getMailboxContext().getProfile()));
            if (preference != null) {
                preference.setSummary("");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected String getAccountTitle() {
        return getString(R.string.thread_preference_activity_title);
    }

    @Override
    protected void addAccountPreference(PreferenceScreen rootPreference, MailboxProfile profile, int accountNumber) {

        PreferenceCategory preferenceCategory = new PreferenceCategory(this);
        // Only the first account's category uses the layout without a top.
        if (accountNumber == 0) {
            preferenceCategory.setLayoutResource(R.layout.pref_category_without_top);
        }
        preferenceCategory.setTitle(profile.getLogin());
        rootPreference.addPreference(preferenceCategory);

        CheckBoxPreference preference = new CheckBoxPreference(this);
        // Unsupported accounts get a disabled checkbox with no key, so it is neither stored nor
        // found by onSharedPreferenceChanged.
        if (isThreadsSupported(this, profile)) {
            preference.setKey(getThreadsValueKey(profile));
            preference.setOnPreferenceChangeListener(this);
        } else {
            preference.setEnabled(false);
        }
        preference.setTitle(getString(R.string.prefs_threads_enabled));
        preferenceCategory.addPreference(preference);
    }

    public static void enableThreads(Context context) {
        CommonDataManager commonDataManager = CommonDataManager.from(context);
        // Acts on the data manager's current profile; a failure is only reported with a toast.
        commonDataManager.setThreadsEnable(commonDataManager.getMailboxContext().getProfile().getLogin(), true, new SyncFailureNotifier(context));
    }

    public void setThreadsEnabled(Context context, String login, boolean enabled) {
        CommonDataManager.from(context).setThreadsEnable(login, enabled, new SyncCallback(context));
    }

    public static boolean isCurrentThreadsEnabled(Context context) {
        CommonDataManager commonDataManager = CommonDataManager.from(context);
        MailboxProfile mailboxProfile = commonDataManager.getMailboxContext().getProfile();
        return isThreadsEnabled(context, mailboxProfile);
    }

    public static boolean isThreadsEnabled(Context context, MailboxProfile profile) {
        // The & evaluates both sides; the result is true only when the profile supports threads
        // and the stored flag, false by default, is set.
        return isThreadsSupported(context, profile) & PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(getThreadsValueKey(profile), false);
    }

    public static boolean isThreadsEnabledForLogin(Context context, String login) {
        CommonDataManager commonDataManager = CommonDataManager.from(context);
        MailboxProfile mailboxProfile = commonDataManager.extractProfile(login);
        return isThreadsEnabled(context, mailboxProfile);
    }

    private static boolean isThreadsSupported(Context context, MailboxProfile profile) {
        return new BaseMailboxContext(profile).isFeatureSupported(MailFeature.THREADS);
    }

    public static String getThreadsValueKey(MailboxProfile profile) {
        return buildThreadsValueKey(profile.getLogin());
    }

    public static String buildThreadsValueKey(String login) {
        return PREFIX_THREADS_ENABLE + login;
    }

    public static String buildThreadsTimeKey(String login) {
        return PREFIX_THREADS_TIME + login;
    }

    public static void resetSyncTime(Context context, String login) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(buildThreadsTimeKey(login), 0).apply();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        preference.setSummary(R.string.thread_preference_sync_in_progress);
        // The login comes from the key, which addAccountPreference sets only on supported
        // accounts.
        setThreadsEnabled(this, extractLoginFromKey(preference.getKey()), (boolean) newValue);

        // Returning false leaves the checkbox unchanged until the stored flag changes.
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Keys without the threads prefix give null and are ignored here, after the base class has
        // handled them.
        String email = extractLoginFromKey(key);
        if (!TextUtils.isEmpty(email)) {
            CheckBoxPreference preference = (CheckBoxPreference) findPreference(key);
            preference.setOnPreferenceChangeListener(null);
            // A profile built from the login alone gives the key that isThreadsEnabled reads.
            preference.setChecked(isThreadsEnabled(this, new MailboxProfile(email, null)));
            preference.setOnPreferenceChangeListener(this);
        }
    }

    public static boolean isSyncDue(Context context, MailboxProfile profile) {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        int syncTimePeriod = 24 * 60 * 60 * 1000;
        if (new BaseMailboxContext(profile).isFeatureSupported(MailFeature.THREADS)) {
            long lastSyncTime = PreferenceManager.getDefaultSharedPreferences(context)
                    .getLong(ThreadPreferenceActivity.buildThreadsTimeKey(profile.getLogin()), 0);
            // A missing time reads as 0, as does one cleared by resetSyncTime, so either makes the
            // sync due at once; profiles without threads support are never due.
            return (System.currentTimeMillis() - lastSyncTime >= syncTimePeriod);
        }
        return false;
    }

    @Nullable
    public static String extractLoginFromKey(String fullKey) {
        int baseLen = PREFIX_THREADS_ENABLE.length();
        // For PREFIX_THREADS_ENABLE + "x" this returns "x"; a null key or one with another prefix
        // gives null, and the bare prefix gives an empty string.
        if (fullKey != null && fullKey.startsWith(PREFIX_THREADS_ENABLE)) {
            return fullKey.substring(baseLen);
        }
        return null;
    }

    /**
     * Subclasses hear only of changes to threads-enabled keys and receive the login; other keys
     * and the bare prefix are filtered out.
     */
    public abstract static class ThreadPreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            String email = extractLoginFromKey(key);
            if (!TextUtils.isEmpty(email)) {
                onThreadPreferenceChanged(email);
            }
        }

        protected abstract void onThreadPreferenceChanged(String email);
    }
}
