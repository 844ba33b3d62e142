/*
 * Builds the main settings screen from an XML preference resource, attaches click and change
 * listeners to single entries, and reacts to shared-preference changes by reconfiguring logging,
 * contact sync, database shrinking and caches. onCreate inflates the preferences and runs the
 * setup helpers, then builds a Credentials API client that onStart connects and onStop
 * disconnects; the Smart Lock listeners save credentials only while that client is connected.
 * onResume refreshes summaries and enables the entries whose mail feature at least one account
 * supports. Address-book sync links the checkbox, the READ_CONTACTS permission flow and urgent
 * sync requests across onSharedPreferenceChanged and onRequestPermissionsResult.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.annotation.Keep;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import gmail.google.mail.app.R;
import ru.pelraro.Locator;
import ru.pelraro.MailApplication;
import ru.pelraro.SignalIndicatorManager;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.connectivity.DeviceUtils;
import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.fragments.utils.PackageRequests;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.update.service.DbShrinkService;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.CustomDialog;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.logger.SendLogsService;

/**
 * Relies on inherited helpers such as getLogsParentDirectory, readFileLogDirectory,
 * getPushSummary, getDbShrinkDelay and the debug and protection initialisers that onCreate calls.
 */
public class SettingsActivity extends BaseSettingsActivity {

    /**
     * Credentials API client for Smart Lock saves; it is built in onCreate, connected in onStart
     * and disconnected in onStop, so it can only be connected between those two callbacks.
     */
    private GoogleApiClient apiClient;


    @Override
    @Analytics
    @SuppressLint({"NewApi"})
    protected void onCreate(Bundle savedInstanceState) {
        // The preferences must be inflated before any setup helper runs, because every helper
        // looks entries up by key with findPreference. Several helpers call methods on the result
        // with no null check, so those keys must exist in the XML.
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference);
        setupPreferences();
        initDebugPreferences();
        initProtectionPreferences();
        // Runs after setupPreferences, so listeners may already be attached to entries that are
        // then removed.
        hideAccountPreferences();

        // Only built here, not connected; the connection is opened in onStart.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();

        // Sends the current archive, PIN and fingerprint flags as the strings "true" or "false" in
        // a Settings_View event; LinkedHashMap keeps the keys in insertion order.
        Map<String, String> options = new LinkedHashMap<>();
        options.put("Archive", String.valueOf(isArchiveEnabled()));
        options.put("Settings_Pin", String.valueOf(isPinEnabled()));
        options.put("TouchID", String.valueOf(isFingerPrintEnabled()));
        // Analytics logging is skipped when the activity is an instance of NullContextWrapper; the
        // same guard appears before every logEvent in this class.
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Settings_View", options);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }


    @Override
    protected void onStop() {
        super.onStop();
        apiClient.disconnect();
    }


    /**
     * Enables the checkbox only when some account supports the address book and READ_CONTACTS is
     * either granted or can still be requested. Example: the feature is supported but the
     * permission cannot be requested and is not granted, so the box is disabled and forced
     * unchecked.
     */
    private void updateAddressBookPreference() {
        boolean addressBookEnabled = hasFeatureInAnyAccount(MailFeature.ADDRESS_BOOK);
        boolean addressBookPermissionGranted = Permission.READ_CONTACTS.isGranted(this);
        boolean appCouldBeGiven = !Permission.READ_CONTACTS.cannotBeRequested(this);

        addressBookEnabled = addressBookEnabled && (addressBookPermissionGranted || appCouldBeGiven);

        final CheckBoxPreference addressbookPreference = (CheckBoxPreference) findPreference("addressbook_sync");
        addressbookPreference.setEnabled(addressBookEnabled);

        if (!addressBookEnabled) {
            setAddressBookChecked(false);
        } else {
            // A box that is stored as checked stays checked only if the permission is already
            // granted, so a sync that still waits for permission shows as unchecked.
            addressbookPreference.setChecked(addressbookPreference.isChecked() && addressBookPermissionGranted);
        }
    }

    /**
     * Removes the security, delete-account and phone-number entries from the accounts category
     * when CommonDataManager reports no account of that kind.
     */
    private void hideAccountPreferences() {
        if (!CommonDataManager.from(getApplicationContext()).hasMyComAccount(this)) {
            removePreferenceFromCategory("accounts", "security");
            removePreferenceFromCategory("accounts", "delete_account");
            removePreferenceFromCategory("accounts", "change_phone_number");
        }
    }

    /**
     * A missing category or a missing entry makes this a no-op instead of throwing.
     */
    private void removePreferenceFromCategory(String category, String preference) {
        PreferenceCategory cat = (PreferenceCategory) findPreference(category);
        if (cat != null) {
            Preference pref = cat.findPreference(preference);
            if (pref != null) {
                cat.removePreference(pref);
            }
        }
    }

    /**
     * Each helper looks up its own key; the ones that check for null tolerate entries absent from
     * the XML, the rest require the entry to exist.
     */
    protected void setupPreferences() {
        initGeneralPreferences();
        initAccountPreferences();
        initMailPreferences();
        setupSendFileLogsPreference();
        setupHelpLinkPreference();
        setupDbShrinkPreference();
        setupSmartLockPreferences();
        setupAvatarPreference();
        setupSnippetsPreference();
        setupAdsPreference();
        setupBlindCopyPreference();
        setupTestPreference();
        setupSignalIndicatorPreference();
    }


    /**
     * Only logs the new snippets state; returning true lets the preference store the new value.
     */
    private void setupSnippetsPreference() {
        Preference snippetsPreference = findPreference("prefs_key_appearance_snippets");
        snippetsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            @Analytics
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SettingsActivity activity = SettingsActivity.this;
                Map<String, String> options = new LinkedHashMap<>();
                options.put("State", String.valueOf(newValue));
                if (!((Object) activity instanceof NullContextWrapper)) {
                    AnalyticsHolder.getLogger(activity).logEvent("MessageList_Snippets_State", options);
                }
                return true;
            }
        });
    }


    /**
     * Logs the blind-copy value as Action and returns true so the change is persisted.
     */
    private void setupBlindCopyPreference() {
        Preference preference = findPreference("blind_copy");
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            @Analytics
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SettingsActivity activity = SettingsActivity.this;
                Map<String, String> options = new LinkedHashMap<>();
                options.put("Action", String.valueOf(newValue));
                if (!((Object) activity instanceof NullContextWrapper)) {
                    AnalyticsHolder.getLogger(activity).logEvent("Settings_bcc_Action", options);
                }
                return true;
            }
        });
    }


    /**
     * When this entry exists, any click on it throws IllegalStateException out of the listener.
     */
    private void setupTestPreference() {
        Preference preference = findPreference("tratatata");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    throw new IllegalStateException();
                }
            });
        }
    }


    /**
     * Logs the avatar display state and returns true so the new value is kept.
     */
    private void setupAvatarPreference() {
        Preference preference = findPreference("prefs_key_appearance_avatar");
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            @Analytics
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SettingsActivity activity = SettingsActivity.this;
                Map<String, String> options = new LinkedHashMap<>();
                options.put("State", String.valueOf(newValue));
                if (!((Object) activity instanceof NullContextWrapper)) {
                    AnalyticsHolder.getLogger(activity).logEvent("MessageList_Avatars_State", options);
                }
                return true;
            }
        });
    }

    /**
     * The entry is optional; when present, each change is logged as Settings_Ads_Action with the
     * new value, and the change is accepted.
     */
    private void setupAdsPreference() {
        Preference preference = findPreference("dont_use_this_password_jgeVjtimgjvjxm");
        if (preference != null) {
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                @Analytics
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SettingsActivity activity = SettingsActivity.this;
                    Map<String, String> options = new LinkedHashMap<>();
                    options.put("State", String.valueOf(newValue));
                    if (!((Object) activity instanceof NullContextWrapper)) {
                        AnalyticsHolder.getLogger(activity).logEvent("Settings_Ads_Action", options);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * The checks run in order: no network shows the no-network handling, a missing log directory
     * shows a toast, and a directory whose files total zero bytes does nothing. Only a non-empty
     * directory triggers the upload, with success and failure texts passed to Log.sendFileLog.
     */
    private void setupSendFileLogsPreference() {
        Preference logsPreference = findPreference("prefs_key_send_file_logs");
        if (logsPreference != null) {
            logsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (!DeviceUtils.isNetworkAvailable(SettingsActivity.this)) {
                        handleNoNetwork(SettingsActivity.this);
                    } else if (!isLogDirectoryPresent()) {
                        Toast.makeText(SettingsActivity.this, R.string.file_log_dir_wrong, Toast.LENGTH_SHORT).show();
                    } else if (!isLogDirectoryEmpty()) {
                        String messageSuccess = getString(R.string.file_log_send_ok);
                        String messageFailure = getString(R.string.file_log_send_fail);
                        try {
                            // An IOException from starting the upload is dropped, so the user gets
                            // no message in that case.
                            Log.sendFileLog(SettingsActivity.this, new DeviceLogInfo(SettingsActivity.this), getFileLogHost(SettingsActivity.this), messageSuccess, messageFailure);
                        } catch (IOException e) {
                            //ignore
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * The shrink service starts after the delay returned by getDbShrinkDelay, posted on a Handler
     * bound to the calling thread's looper. The intent is started through the application context,
     * so the start does not depend on this activity.
     */
    private void setupDbShrinkPreference() {
        Preference shrinkPref = findPreference("db_shrink");
        if (shrinkPref != null) {
            shrinkPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(getBaseContext(), DbShrinkService.class);
                            getApplicationContext().startService(i);
                        }
                    }, getDbShrinkDelay(getApplicationContext()));
                    return true;
                }
            });
        }
    }

    /**
     * The listener is attached only when the entry exists and the build is an alpha or debug
     * build. newValue is cast to Boolean, so the entry must store a boolean value.
     */
    private void setupSignalIndicatorPreference() {
        final Preference signalIndicatorPreference = findPreference("is_signal_indicator");
        if (signalIndicatorPreference != null && SignalIndicatorManager.isAlphaOrDebugBuild()) {
            signalIndicatorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    final Boolean isSignalIndicatorEnabled = (Boolean) newValue;
                    Locator.from(getApplication()).locate(SignalIndicatorManager.class).setActive(isSignalIndicatorEnabled);
                    return true;
                }
            });
        }
    }

    /**
     * The current login and its stored password are read once, when the listeners are set up, so a
     * later change of account is not reflected until this setup runs again. The other two entries
     * use fixed test credentials.
     */
    private void setupSmartLockPreferences() {
        Preference saveToSmartLock = findPreference("save_to_smart_lock");
        if (saveToSmartLock != null) {
            String currentLogin = getCurrentLogin();
            saveToSmartLock.setOnPreferenceClickListener(new SmartLockClickListener(currentLogin, getStoredPassword(currentLogin)));
        }

        Preference saveWrongAccount = findPreference("save_wrong_account_to_smart_lock");
        if (saveWrongAccount != null) {
            saveWrongAccount.setOnPreferenceClickListener(new SmartLockClickListener("wrong_account", "123"));
        }

        Preference savePreferenceWithPass = findPreference("save_account_with_wrong_pass");
        if (savePreferenceWithPass != null) {
            savePreferenceWithPass.setOnPreferenceClickListener(new SmartLockClickListener("test_account@test.example", "123"));
        }
    }

    /**
     * Reads the password that AccountManager holds for an Account with this login and the app's
     * account type; AccountManager returns null when none is stored.
     */
    private String getStoredPassword(String login) {
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        return accountManager.getPassword(new Account(login, "gmail.google.mail.app"));
    }

    private void setupHelpLinkPreference() {
        Preference helpLinkPreference = findPreference("help_link");
        if (helpLinkPreference != null) {
            helpLinkPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openHelpLink(preference);
                    return true;
                }
            });
        }
    }

    /**
     * Resolves an activity for the entry's intent; an error is mapped to null, and null means no
     * handler, which shows a toast instead of starting it. The Settings_Help_Action event is
     * logged in both cases, with an empty options map.
     */
    @Analytics
    private void openHelpLink(Preference preference2) {
        if (PackageRequests.createPackageRequests(getBaseContext()).resolveActivityComponent(preference2.getIntent()).onErrorReturn(null).get() == null) {
            Toast.makeText(getApplicationContext(), R.string.no_browser_to_open_link, Toast.LENGTH_SHORT).show();
        } else {
            startActivity(preference2.getIntent());
        }
        LinkedHashMap<String, String> options = new LinkedHashMap<>();
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Settings_Help_Action", options);
        }
    }

    /**
     * Adds file lengths recursively, descending into every entry that is not a plain file.
     * Example: a file of 100 bytes and a subfolder holding a file of 50 bytes give 150.
     */
    private long computeDirectorySize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        for (File f : files) {
            if (f.isFile()) {
                size += f.length();
            } else {
                size += computeDirectorySize(f);
            }
        }
        return size;
    }

    /**
     * Empty means zero total bytes under the parent directory plus "/logs", so a folder that holds
     * only zero-length files also counts as empty.
     */
    private boolean isLogDirectoryEmpty() {
        File logDir = new File(getLogsParentDirectory(this) + "/logs");
        long logSize = computeDirectorySize(logDir);
        return (logSize == 0);
    }

    /**
     * Returns false when the parent directory is null or when the "/logs" path is missing or is
     * not a directory.
     */
    private boolean isLogDirectoryPresent() {
        File logDir;
        String wrapperDir = getLogsParentDirectory(this);
        boolean logDirExists = false;
        if (wrapperDir != null) {
            logDir = new File(wrapperDir + "/logs");
            if (logDir.exists() && logDir.isDirectory()) {
                logDirExists = true;
            }
        }
        return logDirExists;
    }

    /**
     * Runs on every resume, so summaries, feature-based enabling and the address-book state match
     * the state at each return to this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshSummaries();
        setPreferenceEnabledForFeature("folders", MailFeature.EDIT_FOLDERS_LIST);
        setPreferenceEnabledForFeature("filters", MailFeature.FILTERS);
        setPreferenceEnabledForFeature("name_and_avatar", MailFeature.USER_DATA);
        updateAddressBookPreference();
    }

    /**
     * The entry must exist, since its result is used without a null check.
     */
    private void setPreferenceEnabledForFeature(String settingsKey, MailFeature feature) {
        boolean isActive = hasFeatureInAnyAccount(feature);
        Preference preference = findPreference(settingsKey);
        preference.setEnabled(isActive);
    }

    /**
     * ORs support across every account and queries each one even after a match; with no accounts
     * the result is false.
     */
    private boolean hasFeatureInAnyAccount(MailFeature feature) {
        CommonDataManager dataManager = CommonDataManager.from(getApplicationContext());
        boolean hasFeature = false;
        for (MailboxProfile profile : dataManager.getAccounts()) {
            hasFeature |= dataManager.isFeatureSupported(profile.getLogin(), feature, this);
        }
        return hasFeature;
    }

    /**
     * The file log entries are refreshed here as well as after a level change.
     */
    private void refreshSummaries() {
        updatePushSummary();
        updatePrefetchAttachSummary();
        updateShowImagesSummary();
        updateFileLogPreferences();
    }

    /**
     * Shows the current file log level name as a summary and fills the directory and host text
     * fields; each entry is optional, and the directory field is left untouched when the directory
     * cannot be read.
     */
    private void updateFileLogPreferences() {
        final ListPreference fileLogLevelPref = (ListPreference) findPreference("prefs_key_file_log_level");
        if (fileLogLevelPref != null) {
            fileLogLevelPref.setSummary(Level.valueToName(Log.getFileLogLevel()));
        }
        EditTextPreference fileLogDirPref = (EditTextPreference) findPreference("prefs_key_file_log_directory");
        String fileLogDir = getFileLogDirectory(this);
        if (fileLogDirPref != null && fileLogDir != null) {
            fileLogDirPref.setText(fileLogDir);
        }
        EditTextPreference fileLogHostPref = (EditTextPreference) findPreference("prefs_key_file_log_host");
        if (fileLogHostPref != null) {
            fileLogHostPref.setText(BaseSettingsActivity.getFileLogHost(this));
        }
    }

    /**
     * Dispatches on the changed key. The file log directory is read first for every key, and the
     * level and directory branches act only when it could be read.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        String fileLogDir = getFileLogDirectory(this);
        if (key.equals("addressbook_sync")) {
            onAddressBookSyncChanged(sharedPreferences);
        } else if (key.equals("prefs_key_prefetch_attach")) {
            updatePrefetchAttachSummary();
        } else if (key.equals("show_images_settings_pref")) {
            updateShowImagesSummary();
        } else if (key.equals("prefs_key_file_log_level") && fileLogDir != null) {
            final ListPreference fileLogLevelPreference = (ListPreference) findPreference("prefs_key_file_log_level");
            if (fileLogLevelPreference != null) {
                // Turns the name stored by the list entry into a Level and passes its numeric
                // value, then reconfigures the file logger and refreshes the summaries.
                Log.setFileLogLevel(Level.valueOf(fileLogLevelPreference.getValue()).getValue());
                Log.configFileLogger(this, getLogsParentDirectory(this), fileLogDir);
                updateFileLogPreferences();
            }
        } else if (key.equals("prefs_key_file_log_directory") && fileLogDir != null) {
            EditTextPreference directoryPref = (EditTextPreference) findPreference("prefs_key_file_log_directory");
            String newDir = directoryPref.getText();
            // Passes the newly typed directory together with the directory read before this
            // change.
            Log.configFileLogger(this, newDir, fileLogDir);
        } else if (key.equals("key_pref_log_debug_mode")) {
            // Turning debug mode off cancels the notification and unchecks the box if it is still
            // checked; in both cases Log gets the new flag.
            Boolean isDebug = isLogDebugModeEnabled(this);
            if (isDebug) {
                new DebugModeNotifier(this).showNotification();
            } else {
                new DebugModeNotifier(this).cancelNotification();
                CheckBoxPreference prefSendDebugMode = (CheckBoxPreference) findPreference("key_pref_log_debug_mode");
                if (prefSendDebugMode.isChecked()) {
                    prefSendDebugMode.setChecked(false);
                }
            }
            Log.enableDebugMode(isDebug);
        } else if (key.equals("ru.pelraro.preference_host_logdebugmode") || key.equals("ru.pelraro.preference_scheme_logdebugmode")) {
            // Any change to the host or scheme entry rebuilds the debug configuration URL with the
            // platform parameters and passes it to the HTTP logger.
            MobileUrlBuilder urlBuilder = new MobileUrlBuilder(this, "logdebugmode");
            Uri.Builder builder = urlBuilder.getUrlBuilder();
            urlBuilder.getPlatformSpecificParams(builder);
            String debugConfigUrl = builder.build().toString();
            Log.configureHttpLogger(debugConfigUrl, this.getApplicationContext());
        } else if (key.equals("db_shrink_alarm")) {
            // The application's shrink scheduler follows the checkbox state.
            CheckBoxPreference enableShrinkPreference = (CheckBoxPreference) findPreference("db_shrink_alarm");
            MailApplication application = (MailApplication) getApplicationContext();
            if (enableShrinkPreference.isChecked()) {
                application.enableShrinkScheduler();
            } else {
                application.disableShrinkScheduler();
            }
        } else if ("ru.pelraro.avatar_reload_period_override".equals(key)) {
            // Changing the avatar reload override clears both the memory and the disk caches of
            // the image loader.
            AvatarImageLoader loader = ((MailApplication) getApplicationContext()).getImageLoader();
            loader.getImageCache().clearMemoryCache();
            loader.getImageCache().clearDiskCache();
        } else if ("ru.pelraro.key_pref_push_poll_time_override".equals(key)) {
            // Changing the push poll override asks the data manager for a fresh configuration.
            CommonDataManager.from(this).requestConfiguration(this);
        }
    }

    /**
     * Returns null when reading fails; the IOException is only printed.
     */
    private String getFileLogDirectory(Context context) {
        String fileLogDir = null;
        try {
            fileLogDir = readFileLogDirectory(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileLogDir;
    }

    /**
     * The stored value falls back to the resource default. Enabling while the permission should be
     * requested starts the request; otherwise, whenever the permission is granted, a system
     * contacts sync is requested, even when the box was just turned off.
     */
    private void onAddressBookSyncChanged(SharedPreferences sharedPreferences) {
        boolean isEnabled = sharedPreferences.getBoolean("addressbook_sync",
                getResources().getBoolean(R.bool.prefs_addressbook_sync));
        if (isEnabled && Permission.READ_CONTACTS.shouldBeRequested(this)) {
            Permission.READ_CONTACTS.request(this, RequestCode.GET_CONTACTS_PERMISSION);
        } else if (Permission.READ_CONTACTS.isGranted(this)) {
            requestSystemContactsSync();
        }
    }

    /**
     * Handles every request code the same way. A grant leads to an urgent sync of the app's
     * contacts authority; a denial unchecks the box.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        updateAddressBookPreference();

        if (Permission.READ_CONTACTS.isGranted(this)) {
            requestContactsSync();
        } else {
            setAddressBookChecked(false);
        }
    }

    /**
     * The entry must exist; the value is stored through the CheckBoxPreference.
     */
    private void setAddressBookChecked(boolean value) {
        CheckBoxPreference abPref = (CheckBoxPreference) findPreference("addressbook_sync");
        abPref.setChecked(value);
    }

    /**
     * Urgent sync for the app's own contacts authority, used after the permission is granted.
     */
    private void requestContactsSync() {
        CommonDataManager dataManager = CommonDataManager.from(getApplicationContext());
        dataManager.requestUrgentSync("gmail.google.mail.app.contacts");
    }

    /**
     * Urgent sync for the system contacts authority, used when the setting changes while the
     * permission is already granted.
     */
    private void requestSystemContactsSync() {
        CommonDataManager dataManager = CommonDataManager.from(getApplicationContext());
        dataManager.requestUrgentSync("com.android.contacts");
    }

    /**
     * The stored push flag defaults to true. The summary uses checked AND permitted, so with
     * checked true but no account supporting notifications, getPushSummary receives false and the
     * entry is disabled.
     */
    private void updatePushSummary() {
        Preference preference = findPreference("push");
        boolean checked = getPreferenceScreen().getSharedPreferences().getBoolean("push", true);
        final boolean permitted = hasFeatureInAnyAccount(MailFeature.NOTIFICATIONS);
        preference.setSummary(getPushSummary(checked & permitted, this));
        preference.setEnabled(permitted);
    }

    /**
     * Uses the label of the selected size as the summary.
     */
    private void updatePrefetchAttachSummary() {
        ListPreference sizePref = (ListPreference) findPreference("prefs_key_prefetch_attach");
        sizePref.setSummary(sizePref.getEntry());
    }

    /**
     * Uses the label of the selected option as the summary.
     */
    private void updateShowImagesSummary() {
        ListPreference pref = (ListPreference) findPreference("show_images_settings_pref");
        pref.setSummary(pref.getEntry());
    }

    /**
     * Only two request codes are handled. A validated PIN opens the protection settings, and the
     * result of a Smart Lock resolution is shown as a toast; other codes fall through.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (RequestCode.from(requestCode)) {
            case VALIDATE_PIN_BEFORE_ENTER_SETTINGS:
                if (resultCode == Activity.RESULT_OK) {
                    openProtectionSettings();
                }
                break;
            case SAVE_SMART_LOCK_ACCOUNT:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(SettingsActivity.this, "Credentials saved", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SettingsActivity.this, "Canceled by user", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void openProtectionSettings() {
        Intent intent = new Intent(this, ProtectionSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * A null password saves only the login. When the save fails but has a resolution, the
     * resolution is started, and its outcome comes back through onActivityResult under
     * SAVE_SMART_LOCK_ACCOUNT; a failed start or a missing resolution shows a failure toast.
     */
    private void saveCredentialsToSmartLock(final String login, String password) {
        Credential credential = new Credential.Builder(login).setPassword(password).build();
        Auth.CredentialsApi.save(apiClient, credential).setResultCallback(new ResultCallback<Result>() {
            @Override
            public void onResult(Result result) {
                Status status = result.getStatus();
                if (status.isSuccess()) {
                    Toast.makeText(SettingsActivity.this, "Credentials saved", Toast.LENGTH_SHORT).show();
                } else {
                    if (status.hasResolution()) {
                        try {
                            status.startResolutionForResult(SettingsActivity.this, RequestCode.SAVE_SMART_LOCK_ACCOUNT.id());
                        } catch (IntentSender.SendIntentException e) {
                            Toast.makeText(SettingsActivity.this, "Save failed", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(SettingsActivity.this, "Save failed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Takes the login from the profile of the current mailbox context.
     */
    private String getCurrentLogin() {
        CommonDataManager manager = CommonDataManager.from(getApplicationContext());
        MailboxProfile mailboxProfile = manager.getMailboxContext().getProfile();
        return mailboxProfile.getLogin();
    }

    /**
     * Read only for the Settings_View analytics event in onCreate.
     */
    @Keep
    private boolean isArchiveEnabled() {
        return ProtectionSettingsActivity.isArchiveEnabled(this);
    }

    @Keep
    private boolean isPinEnabled() {
        return ProtectionSettingsActivity.isPinEnabled(this);
    }

    @Keep
    private boolean isFingerPrintEnabled() {
        return ProtectionSettingsActivity.isFingerprintEnabled(this);
    }

    /**
     * Device details attached to an uploaded log. The serialVersionUID pins the serialized form,
     * and appendDeviceInfoQueryParameters passes each call on to DeviceInfo to add its query
     * parameters to the upload URL.
     */
    private static class DeviceLogInfo extends SendLogsService.LogDeviceInfo {

        private static final long serialVersionUID = -6177240006569394971L;
        private final DeviceInfo mDeviceInfo;

        private DeviceLogInfo(Context context) {
            mDeviceInfo = new DeviceInfo(context);
        }

        @Override
        public void appendDeviceInfoQueryParameters(Uri.Builder builder) {
            mDeviceInfo.appendQueryParameters(builder);
        }

    }


    /**
     * Holds the login and password captured when the listener was created. A click while the
     * client is connected offers two choices: the positive button saves the login with its
     * password, and the negative button saves the login alone. A click while it is not connected
     * shows a toast.
     */
    private class SmartLockClickListener implements Preference.OnPreferenceClickListener {
        private final String login;
        private final String password;

        private SmartLockClickListener(String login, String password) {
            this.login = login;
            this.password = password;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (apiClient.isConnected()) {
                new CustomDialog.DialogBuilder(SettingsActivity.this)
                        .setTitle("Save to SmartLock")
                        .setMessage("Save account \"" + login + "\" to SmartLock?")
                        .setPositiveButton("With Pass",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveCredentialsToSmartLock(login, password);
                                    }
                                }
                        ).setNegativeButton("Only login",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveCredentialsToSmartLock(login, null);
                            }
                        }
                ).show();
            } else {
                Toast.makeText(SettingsActivity.this, "GoogleAliClient not connected yet", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    }
}
