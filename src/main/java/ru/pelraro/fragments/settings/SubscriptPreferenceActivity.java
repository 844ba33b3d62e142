/*
 * Settings screen with one signature editor per mailbox account, titled by
 * mapp_set_other_subscript. onCreate logs a Settings_Signature_View event with an empty parameter
 * map unless the activity is a NullContextWrapper. addAccountPreference builds each account's
 * entry.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.content.MailboxProfile;

public class SubscriptPreferenceActivity extends BaseAccountPreferenceActivity {

    @Override
    @Analytics
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The cast to Object keeps the instanceof legal even if the two class types are unrelated.
        if (!((Object) this instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(SubscriptPreferenceActivity.this).logEvent("Settings_Signature_View", params);
        }
    }

    @Override
    protected String getAccountTitle() {
        return getString(R.string.mapp_set_other_subscript);
    }

    @Override
    protected void addAccountPreference(PreferenceScreen prefScreen, MailboxProfile mailboxProfile, int position) {
        // Adds one preference per account. The key comes from LoginPreference.getSubscriptKey, so
        // every account needs a distinct login.
        EditTextPreference loginPreference = new LoginPreference(SubscriptPreferenceActivity.this, mailboxProfile.getLogin());
        loginPreference.setKey(LoginPreference.getSubscriptKey(mailboxProfile.getLogin()));
        // The login also serves as the row title and the dialog title.
        loginPreference.setTitle(mailboxProfile.getLogin());
        loginPreference.setDialogTitle(mailboxProfile.getLogin());
        prefScreen.addPreference(loginPreference);
    }
}
