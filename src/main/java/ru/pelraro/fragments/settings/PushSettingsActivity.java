/*
 * Shows the notification settings screen and keeps its summaries, enabled state, sound choice and
 * app-icon badge in step with the default SharedPreferences. onCreate loads push_preference, wires
 * the badge checkbox, the sound listener and the analytics click listeners, then creates the
 * Handler used to stop sound-file previews. onResume and the base-class result callbacks refresh
 * the summaries and the enabled state of the "push" screen. A sound choice passes through
 * SoundChangeListener, which previews it and writes the value itself; a picked file passes through
 * onActivityResult. Static helpers read and write the same preference keys for callers outside
 * this screen.
 */
package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.connectivity.DeviceUtils;
import ru.pelraro.filemanager.models.MediaTypeResolverImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.FileNameUtils;
import ru.pelraro.util.push.ShowNotificationTask;

public class PushSettingsActivity extends PushBaseSettingsActivity
		implements Preference.OnPreferenceChangeListener, DetachableResultReceiver.ResultListener {

    /**
     * Kept in one field so onActivityResult can send a picked file through the same preview and
     * validation path as a choice from the list.
     */
    private final SoundChangeListener soundListener = new SoundChangeListener();
    /**
     * Created at the end of onCreate; playSoundFile posts delayed stops on it and onDestroy
     * removes them.
     */
    private Handler handler;
    /**
     * Stops the sound file currently being previewed. It is replaced on every file preview, so
     * only the latest player is tracked, and it is run in onDestroy so playback does not outlive
     * the screen.
     */
    private MediaPlayerStopRunnable stopRunnable;

    @Override
    @Analytics
    protected void onStart() {
        super.onStart();
        // Logs Settings_Notifications_View with no parameters on each start; the
        // NullContextWrapper check skips logging when the activity is such a wrapper.
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Settings_Notifications_View", params);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.push_preference);
        PreferenceScreen screen = (PreferenceScreen)findPreference("push");
        // Where badges are unsupported, the unread-counter checkbox is removed from the push
        // screen; otherwise this activity listens to it so it can update the badge.
        if (isBadgeSupported()) {
            setCounterListener();
        } else {
            hideCounterPreference(screen);
        }
        initPushSwitch();
        bindSoundPreference();
        bindPreferenceClickListeners();
        handler = new Handler();
    }

    public void hideCounterPreference(PreferenceScreen screen) {
        screen.removePreference(findPreference("enable_counter_on_app_icon"));
    }

    private void setCounterListener() {
        ((CheckBoxPreference)findPreference("enable_counter_on_app_icon")).setOnPreferenceChangeListener(this);
    }

    /**
     * Returns the result of ShortcutBadger.a for this context and treats a ShortcutBadgeException
     * as unsupported.
     */
    private boolean isBadgeSupported() {
        try {
            return ShortcutBadger.a(this);
        } catch (ShortcutBadgeException e) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs the pending stop right away so a previewed file stops with the screen, then removes
        // the delayed copy from the handler queue.
        if (stopRunnable != null) {
            stopRunnable.run();
        }
        handler.removeCallbacks(stopRunnable);
    }

    protected void bindSoundPreference() {
        Preference preference = findPreference("push_sound");
        preference.setOnPreferenceChangeListener(soundListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSummaries();
        // isPushEnabled is re-read on every resume, so the push screen's enabled state follows the
        // current base-class state.
        setPushEnabled(isPushEnabled());
    }

    private void updateSummaries() {
        updateFiltrationSummary();
        updateDontDisturbSummary();
        // The whole push screen is rebuilt only when the base class asks for it through
        // shouldRefreshPushScreen.
        if (shouldRefreshPushScreen()) {
            refreshPushScreen(findPreference("push"));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Do-not-disturb keys only refresh the summary text. Privacy keys rebuild the
        // notifications already shown, through ShowNotificationTask, so they use the new privacy
        // settings. Other keys are ignored here.
        switch (key) {
            case "push_dont_disturb" :
            case "push_border_from" :
            case "push_border_to" :
                updateDontDisturbSummary();
                break;
            case "notifications_privacy_mode" :
            case "push_privacy_subject" :
            case "push_privacy_sender" :
                ShowNotificationTask.refreshNotifications(this);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both failure branches flip the switch back to the state it had before the tap and show a
        // message, so nothing is saved or enabled.
        if (!DeviceUtils.isNetworkAvailable(getApplicationContext())) {
            getPushSwitch().setChecked(!isChecked);
            showNoConnectionMessage(this);
        } else if (!isPushServiceAvailable()) {
            getPushSwitch().setChecked(!isChecked);
            showPushServiceUnavailableMessage(getApplicationContext());
        } else {
            // Records this screen's key as the last modified one; updateFiltrationIfChanged
            // compares against the stored key to decide whether to refresh the filtration summary.
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putString("push_settings_last_modified_screen", getScreenKey())
                    .apply();
            setNotificationsState(isChecked);
            findPreference("push").setEnabled(isChecked);
            // The badge shows the unread count only when both notifications and the counter
            // checkbox are on; otherwise updateBadgeCount(false) sets it to 0.
            if (isBadgeSupported()) {
                boolean isChecked2 = ((CheckBoxPreference)findPreference("enable_counter_on_app_icon")).isChecked();
                updateBadgeCount(isChecked && isChecked2);
            }
            super.onCheckedChanged(buttonView, isChecked);
        }
    }

    private void updateFiltrationSummary() {
        boolean isFolderOn = getPreferenceScreen().getSharedPreferences().getBoolean("push_filtration_folder_screen", false);
        boolean isCouponOn = getPreferenceScreen().getSharedPreferences().getBoolean("push_filtration_coupon_screen", false);
        boolean isSocialOn = getPreferenceScreen().getSharedPreferences().getBoolean("push_filtration_social_screen", false);
        Preference filtrationScreen = getPreferenceScreen().findPreference("push_filtration_screen");
        // Passes true when any filter is on. For example, folder off, social on and coupon off
        // gives the on summary.
        filtrationScreen.setSummary(getStateSummary(isFolderOn || isSocialOn || isCouponOn, this));
    }

    private void updateDontDisturbSummary() {
        PreferenceScreen dontDisurbScreen = (PreferenceScreen)findPreference("push");
        // After the summary is set, the root adapter of the push screen is notified so its list
        // redraws with the new text.
        findPreference("push_dont_disturb").setSummary(getDontDisturbSummary(getPreferenceScreen().getSharedPreferences(), this));
        ((BaseAdapter)dontDisurbScreen.getRootAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void onNotificationsResult() {
        // A notifications result always leaves the push screen disabled, unlike the sound and
        // do-not-disturb results, which re-read isPushEnabled.
        setPushEnabled(false);
    }

    @Override
    protected void onSoundResult() {
        setPushEnabled(isPushEnabled());
    }

    @Override
    protected void onDontDisturbResult() {
        setPushEnabled(isPushEnabled());
        updateFiltrationIfChanged();
    }

    private void setPushEnabled(boolean isPushEnabled) {
        findPreference("push").setEnabled(isPushEnabled);
    }

    private void updateFiltrationIfChanged() {
        // The key is written by onCheckedChanged; the summary is refreshed only if the last change
        // came from one of the three filtration screens.
        String lastModifiedScreen = PreferenceManager.getDefaultSharedPreferences(this).getString("push_settings_last_modified_screen", null);
        boolean isFiltrationModified = "push_filtration_social_screen".equals(lastModifiedScreen)
                || "push_filtration_coupon_screen".equals(lastModifiedScreen)
                || "push_filtration_folder_screen".equals(lastModifiedScreen);
        if (isFiltrationModified) {
            updateFiltrationSummary();
        }
    }

    /**
     * Opens the file browser for one file, showing only folders and audio files through
     * AudioFileFilter, which is passed as a Serializable extra. The result arrives in
     * onActivityResult under GET_SOUND_FILE.
     */
    public void openSoundFilePicker() {
        Intent intent = new Intent(this, MailFileBrowserActivity.class);
        intent.putExtra("extra_only_folder", false);
        intent.putExtra("extra_file_filter", new AudioFileFilter());
        intent.putExtra("EXT_SELECTION_COUNT", 1);
        startActivityForResult(intent, RequestCode.GET_SOUND_FILE.id());
    }

    /**
     * Returns the stored sound, but falls back to the default and saves it when the stored value
     * is not a Sound name, or is FILE with no readable file. For example, a stored "file" whose
     * path was deleted resets the preference to the default and returns that default.
     */
    public static Sound getCurrentSound(Context context) {
        String soundPreference = PreferenceManager.getDefaultSharedPreferences(context).getString("push_sound", context.getString(R.string.prefs_push_sound_default));
        Sound sound = parseSound(soundPreference);

        if (sound == null || sound == Sound.FILE && !isSoundFileReadable(context)) {
            saveDefaultSound(context);
            sound = getDefaultSound(context);
        }
        return sound;
    }

    /**
     * Upper-cases the string before the enum lookup, so "new_message_cling" and
     * "NEW_MESSAGE_CLING" both map to NEW_MESSAGE_CLING; an unknown name gives null instead of
     * throwing.
     */
    public static Sound parseSound(String soundPreference) {
        Sound sound = null;
        try {
            sound = Sound.valueOf(soundPreference.toUpperCase());
        } catch (IllegalArgumentException ignored) {
        }
        return sound;
    }

    public static Uri getCurrentSoundUri(Context context) {
        return getSoundUri(context, getCurrentSound(context));
    }

    /**
     * FILE maps to a file Uri built from the stored path, EMPTY to null (no sound), and every
     * other constant to an android.resource Uri for its raw resource.
     */
    public static Uri getSoundUri(Context context, Sound sound) {
        Uri soundUri = null;
        if (sound == Sound.FILE) {
            soundUri = Uri.fromFile(getSoundFile(context));
        } else if (sound != Sound.EMPTY) {
            String raw = context.getResources().getResourceName(sound.mRawId);
            int index = raw.indexOf("raw/");
            raw = raw.substring(index + "raw/".length());
            soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + raw);
        }
        return soundUri;
    }

    /**
     * Stops its player only if that player is still playing. It serves as the delayed 10-second
     * cutoff and also as an immediate stop when a newer preview starts or the activity is
     * destroyed.
     */
    private static class MediaPlayerStopRunnable implements Runnable {

        private final MediaPlayer mPlayer;

        private MediaPlayerStopRunnable(MediaPlayer mPlayer) {
            this.mPlayer = mPlayer;
        }

        @Override
        public void run() {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.stop();
            }
        }
    }

    /**
     * Accepts directories so the browser can navigate, plus files whose extension
     * MediaTypeResolverImpl treats as audio. It is Serializable so it can travel as an Intent
     * extra.
     */
    private static class AudioFileFilter implements FileFilter, Serializable {

        @Override
        public boolean accept(File pathname) {
            String name = FileNameUtils.getExtension(pathname.getName());
            return pathname.isDirectory() || MediaTypeResolverImpl.isAudio(name);
        }
    }

    private class SoundChangeListener implements Preference.OnPreferenceChangeListener {

        /**
         * Returns false so the framework does not store newValue. The value is written through
         * setValue at the end instead, which lets a FILE choice whose file is missing or
         * unplayable be replaced by the default sound. EMPTY is stored without a preview.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Sound sound = Sound.valueOf((String) newValue);
            if (sound == Sound.FILE) { // get file sound
                if (isSoundFileReadable(PushSettingsActivity.this)) { // if soundfile readable
                    // playSoundFile returns false when MediaPlayer.create gives no player for the
                    // file Uri; that case falls back the same way as a missing file.
                    boolean isFound = playSoundFile(sound);
                    if (!isFound) { // check soundfile existence
                        sound = getDefaultSound(PushSettingsActivity.this);
                        playPreview(sound);
                        Toast.makeText(PushSettingsActivity.this, R.string.push_sound_file_not_found, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    sound = getDefaultSound(PushSettingsActivity.this);
                    playPreview(sound);
                    Toast.makeText(PushSettingsActivity.this, R.string.push_sound_file_not_found, Toast.LENGTH_SHORT).show();
                }
            } else if (sound != Sound.EMPTY) {
                playPreview(sound);
            }
            NotificationSoundPreference soundPreference = (NotificationSoundPreference)findPreference("push_sound");
            soundPreference.setValue(sound.toString());
            return false;
        }

        /**
         * Plays a bundled raw sound on the ring stream. The player is created from the first
         * enum's resource, reset, pointed at the chosen sound's raw file descriptor, then prepared
         * and started. An IOException is ignored, so the selection still goes ahead without sound.
         * These players are not tracked by stopRunnable.
         */
        private void playPreview(Sound sound) {
            try {
                MediaPlayer mediaPlayer = MediaPlayer.create(PushSettingsActivity.this, Sound.values()[0].mRawId);
                Resources res = getResources();
                mediaPlayer.reset();
                AssetFileDescriptor afd = res.openRawResourceFd(sound.mRawId);
                if (afd != null) {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }
            } catch (IOException ignored) {
            }
        }

        /**
         * Starts the file, stops any earlier file preview, and schedules this one to stop after
         * 10000 ms (10 seconds) on handler.
         */
        private boolean playSoundFile(Sound sound) {
            Uri soundUri = getSoundUri(PushSettingsActivity.this, sound);
            MediaPlayer player = MediaPlayer.create(PushSettingsActivity.this, soundUri);
            if (player != null) {
                player.start();
                if (stopRunnable != null) {
                    stopRunnable.run();
                }
                stopRunnable = new MediaPlayerStopRunnable(player);
                handler.postDelayed(stopRunnable, 10000);
                return true;
            }

            return false;
        }
    }

    /**
     * EMPTY and FILE hold no raw resource (0). FILE also has no name string, so getSummary shows
     * the chosen file's name instead. The push_sound preference stores these constant names.
     */
    public enum Sound {
        NEW_MESSAGE_BELLS(R.raw.new_message_bells, R.string.sound_1),
        NEW_MESSAGE_CLING(R.raw.new_message_cling, R.string.sound_2),
        NEW_MESSAGE_PLINK(R.raw.new_message_plink, R.string.sound_3),
        NEW_MESSAGE_LOGO_01(R.raw.new_message_logo_01, R.string.sound_4),
        EMPTY(0, R.string.sound_no),
        FILE(0, 0);

        private final int mRawId;
        private final int mNameId;

        Sound(int rawId, int nameId) {
            mRawId = rawId;
            mNameId = nameId;
        }

        public String getSummary(Context context) {
            if (this == FILE) {
                return getSoundFile(context).getName();
            } else {
                return context.getString(mNameId);
            }
        }
    }

    static boolean isSoundFileReadable(Context context) {
        File soundFile = getSoundFile(context);
        // A missing path gives a null file here, so an unset path counts as unreadable.
        return soundFile != null && soundFile.exists() && soundFile.canRead();
    }

    private static void saveDefaultSound(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("push_sound",  getDefaultSound(context).toString()).apply();
    }

    static Sound getDefaultSound(Context context) {
        // The default string in resources must match a constant exactly, because valueOf is used
        // here without upper-casing.
        return Sound.valueOf(context.getString(R.string.prefs_push_sound_default));
    }

    public static boolean isPrivacySubjectEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_privacy_subject", false);
    }

    public static boolean isPrivacySenderEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_privacy_sender", false);
    }

    public static void setPrivacySender(Context context, boolean isPrivacySender) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("push_privacy_sender", isPrivacySender).apply();
    }

    public static void setPrivacySubject(Context context, boolean isPrivacySubject) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("push_privacy_subject", isPrivacySubject).apply();
    }

    public static BaseSettingsActivity.PushPrivacy getPushPrivacy(Context context) {
        // PUBLIC is the default when nothing is stored. A stored string that is not an exact
        // PushPrivacy name makes valueOf throw IllegalArgumentException.
        String privacyMode = PreferenceManager.getDefaultSharedPreferences(context).getString("notifications_privacy_mode", BaseSettingsActivity.PushPrivacy.PUBLIC.toString());
        return BaseSettingsActivity.PushPrivacy.valueOf(privacyMode);
    }

    public static BaseSettingsActivity.PushDisturbMode getPushDisturbMode(Context context) {
        // SILENT is the default when nothing is stored; the stored value must be an exact
        // PushDisturbMode name.
        String disturbMode = PreferenceManager.getDefaultSharedPreferences(context).getString("prefs_key_push_disturb_mode",
                 BaseSettingsActivity.PushDisturbMode.SILENT.toString());
        return BaseSettingsActivity.PushDisturbMode.valueOf(disturbMode);
    }

    public static void setPushPrivacy(Context context, BaseSettingsActivity.PushPrivacy mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("notifications_privacy_mode", mode.toString()).apply();
    }

    public static File getSoundFile(Context context) {
        String path = PreferenceManager.getDefaultSharedPreferences(context).getString("push_sound_file_path", null);
        // An empty or missing path both give null.
        return !TextUtils.isEmpty(path) ? new File(path) : null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only a successful sound-file pick is handled here; every other result goes only to
            // the superclass.
            if (requestCode == RequestCode.GET_SOUND_FILE.id()) {
                ArrayList<String> list = data.getStringArrayListExtra("EXT_FILE_SET");
                // An empty selection changes nothing; otherwise the first path becomes the sound
                // file and FILE becomes the stored choice.
                if (!list.isEmpty()) {
                    String fileName = list.get(0);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("push_sound_file_path", fileName).apply();
                    NotificationSoundPreference soundPreference = (NotificationSoundPreference)findPreference("push_sound");
                    String soundValue = Sound.FILE.toString();
                    soundPreference.setValue(soundValue);
                    // The listener is called directly to preview and check the file, and it may
                    // overwrite the value with the default sound.
                    soundListener.onPreferenceChange(soundPreference, soundValue);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each click listener only logs a Notifications_Action event with its Action name and returns
     * false, so the preference's normal click handling still runs. The counter checkbox is removed
     * in onCreate before this runs when badges are unsupported, which is why the later lookups are
     * null-checked.
     */
    private void bindPreferenceClickListeners() {
        Preference notificationSoundPreference = findPreference("push_sound");
        notificationSoundPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            @Analytics
            public boolean onPreferenceClick(Preference preference) {
                Map<String, String> analyticsParams = new LinkedHashMap<String, String>();
                analyticsParams.put("Action", String.valueOf("Sound"));
                if (!((Object) PushSettingsActivity.this instanceof NullContextWrapper)) {
                    AnalyticsHolder.getLogger(PushSettingsActivity.this).logEvent("Notifications_Action", analyticsParams);
                }
                return false;
            }
        });
        Preference vibrationPreference = findPreference("push_vibration");
        vibrationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            @Analytics
            public boolean onPreferenceClick(Preference preference) {
                Map<String, String> analyticsParams = new LinkedHashMap<String, String>();
                analyticsParams.put("Action", String.valueOf("Vibration"));
                if (!((Object) PushSettingsActivity.this instanceof NullContextWrapper)) {
                    AnalyticsHolder.getLogger(PushSettingsActivity.this).logEvent("Notifications_Action", analyticsParams);
                }
                return false;
            }
        });
        Preference filtrationScreen = findPreference("push_filtration_screen");
        filtrationScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            @Analytics
            public boolean onPreferenceClick(Preference preference) {
                Map<String, String> analyticsParams = new LinkedHashMap<String, String>();
                analyticsParams.put("Action", String.valueOf("Filter"));
                if (!((Object) PushSettingsActivity.this instanceof NullContextWrapper)) {
                    AnalyticsHolder.getLogger(PushSettingsActivity.this).logEvent("Notifications_Action", analyticsParams);
                }
                return false;
            }
        });
        Preference privacySenderPreference = findPreference("push_privacy_sender");
        if (privacySenderPreference != null) {
            privacySenderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                @Analytics
                public boolean onPreferenceClick(Preference preference) {
                    Map<String, String> analyticsParams = new LinkedHashMap<String, String>();
                    analyticsParams.put("Action", String.valueOf("PrivacySender"));
                    if (!((Object) PushSettingsActivity.this instanceof NullContextWrapper)) {
                        AnalyticsHolder.getLogger(PushSettingsActivity.this).logEvent("Notifications_Action", analyticsParams);
                    }
                    return false;
                }
            });
        }
        Preference privacySubjectPreference = findPreference("push_privacy_subject");
        if (privacySubjectPreference != null) {
            privacySubjectPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                @Analytics
                public boolean onPreferenceClick(Preference preference) {
                    Map<String, String> analyticsParams = new LinkedHashMap<String, String>();
                    analyticsParams.put("Action", String.valueOf("PrivacySubject"));
                    if (!((Object) PushSettingsActivity.this instanceof NullContextWrapper)) {
                        AnalyticsHolder.getLogger(PushSettingsActivity.this).logEvent("Notifications_Action", analyticsParams);
                    }
                    return false;
                }
            });
        }
        Preference privacyModePreference = findPreference("notifications_privacy_mode");
        if (privacyModePreference != null) {
            privacyModePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                @Analytics
                public boolean onPreferenceClick(Preference preference) {
                    Map<String, String> analyticsParams = new LinkedHashMap<String, String>();
                    analyticsParams.put("Action", String.valueOf("PrivacySubject"));
                    if (!((Object) PushSettingsActivity.this instanceof NullContextWrapper)) {
                        AnalyticsHolder.getLogger(PushSettingsActivity.this).logEvent("Notifications_Action", analyticsParams);
                    }
                    return false;
                }
            });
        }
        Preference unreadCounterPreference = findPreference("enable_counter_on_app_icon");
        if (unreadCounterPreference != null) {
            unreadCounterPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                @Analytics
                public boolean onPreferenceClick(Preference preference) {
                    Map<String, String> analyticsParams = new LinkedHashMap<String, String>();
                    analyticsParams.put("Action", String.valueOf("BadgeCount"));
                    if (!((Object) PushSettingsActivity.this instanceof NullContextWrapper)) {
                        AnalyticsHolder.getLogger(PushSettingsActivity.this).logEvent("Notifications_Action", analyticsParams);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if(preference.getKey().equals("enable_counter_on_app_icon")) {
            updateBadgeCount((boolean) newValue);
        }
        return true;
    }

    @Analytics
    public void updateBadgeCount(boolean enable) {
        CommonDataManager dataManager = CommonDataManager.from(getApplicationContext());
        try {
            ShortcutBadger.applyCountOrThrow(this, enable ?
                    dataManager.getAccountsUnreadCount() : 0);
        } catch (ShortcutBadgeException e) {
            e.printStackTrace();
        }
        Map<String, String> analyticsParams = new LinkedHashMap<String, String>();
        analyticsParams.put("Enable", String.valueOf(enable));
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(this).logEvent("Settings_UnreadCounter_State", analyticsParams);
        }
    }
}
