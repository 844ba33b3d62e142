/*
 * Builds one "save sent messages" checkbox per account that supports
 * MailFeature.SAVE_SENT_MESSAGES_SETTINGS, each under a category titled with the account login;
 * accounts without the feature get nothing. Each checkbox stores its state under a key built from
 * the login, which getSaveSentEnabled reads with a default of true. Changes are logged to
 * analytics with the login's domain, which KeyDomainParser extracts from the key.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import gmail.google.mail.app.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class SentMsgImapSettingsActivity extends BaseAccountPreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    @Override
    protected String getAccountTitle() {
        return getString(R.string.save_sent_messages_imap_setting);
    }

    @Override
    protected void addAccountPreference(PreferenceScreen root, MailboxProfile profile, int position) {
        if (CommonDataManager.from(this).isFeatureSupported(profile.getLogin(), MailFeature.SAVE_SENT_MESSAGES_SETTINGS)) {
            PreferenceCategory category = new PreferenceCategory(this);
            // Only a category added to a still-empty root uses pref_category_without_top.
            if (root.getPreferenceCount() == 0) {
                category.setLayoutResource(R.layout.pref_category_without_top);
            }
            category.setTitle(profile.getLogin());
            root.addPreference(category);

            CheckBoxPreference sentMsgPreference = new CheckBoxPreference(this);
            sentMsgPreference.setKey(getPreferenceKey(profile));
            // The default is the stored value, or true when none exists, so a new account's
            // checkbox starts checked.
            sentMsgPreference.setDefaultValue(getSaveSentEnabled(getApplicationContext(), profile.getLogin()));
            sentMsgPreference.setOnPreferenceChangeListener(this);
            sentMsgPreference.setTitle(getString(R.string.save_sent_messages_imap_setting));
            category.addPreference(sentMsgPreference);
        }
    }

    private static String getPreferenceKey(MailboxProfile profile) {
        return buildPreferenceKey(profile.getLogin());
    }

    public static String buildPreferenceKey(String login) {
        return "imap_save_sent_messages_" + login;
    }

    public static boolean getSaveSentEnabled(Context context, String login) {
        boolean save = true;
        // Stays true when nothing is stored for this login.
        save = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(buildPreferenceKey(login), save);
        return save;
    }

    @Override
    @Analytics
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Map<String, String> analyticsParams = new LinkedHashMap<String, String>();
        // Returns true so the checkbox stores newValue; the logged event carries the domain parsed
        // from the key and the new value.
        KeyDomainParser parser = new KeyDomainParser();
        analyticsParams.put("domain", String.valueOf(parser.getDomainFromKey(preference)));
        boolean trackingDisabled = parser.isTrackingDisabled();
        analyticsParams.put("value", String.valueOf(newValue));
        if (!((Object) this instanceof NullContextWrapper) && !trackingDisabled) {
            AnalyticsHolder.getLogger(this).logEvent("Settings_imap_sent_Event", analyticsParams);
        }
        return true;
    }

    public static class KeyDomainParser {

        public String getDomainFromKey(Preference preference) {
            String[] split = preference.getKey().split("@");
            if (split.length != 2) {
                throw new IllegalArgumentException("splitResult : "+Arrays.toString(split) + "; key : "+
                        preference.getKey());
            }
            return split[split.length - 1];
        }

        public boolean isTrackingDisabled() {
            // Always false, so logging depends only on the NullContextWrapper check.
            return false;
        }
    }
}
