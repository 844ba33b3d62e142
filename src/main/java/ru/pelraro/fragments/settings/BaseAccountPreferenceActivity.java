/*
 * Base for settings screens that list one preference per mail account. onCreate inflates the
 * account preference XML, sets the title, builds the list and registers an observer on the
 * application's data manager. Any account change or invalidation rebuilds the list, and onDestroy
 * unregisters the observer. Subclasses supply the title and decide how each account becomes a
 * preference.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import gmail.google.mail.app.R;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

public abstract class BaseAccountPreferenceActivity extends BaseSettingsActivity {

    /**
     * Watches the account item and directory content types. Invalidation is handled the same way
     * as a change.
     */
    private final ResourceObserver accountObserver = new ResourceObserver(
            "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.accounts",
            "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.accounts") {
        @Override
        public void onChanged() {
            reloadAccounts();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be added first, because reloadAccounts looks up "account_preference_screen"
        // inside it.
        addPreferencesFromResource(R.xml.account_preference);
        setTitle(getAccountTitle());
        reloadAccounts();
        // Paired with the unregister in onDestroy. Without that call the observer would keep
        // triggering reloadAccounts on a destroyed activity.
        getCommonDataManager().registerObserver(accountObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getCommonDataManager().unregisterObserver(accountObserver);
    }

    /**
     * Rebuilds the list from scratch. It clears the screen, then calls addAccountPreference for
     * each account with its 0-based index; for example, three accounts get positions 0, 1 and 2.
     * An empty account list leaves the screen empty.
     */
    protected void reloadAccounts() {
        PreferenceScreen parent = (PreferenceScreen) findPreference("account_preference_screen");
        parent.removeAll();
        List<MailboxProfile> accounts = CommonDataManager.from(getApplicationContext()).getAccounts();
        int i = 0;
        for (MailboxProfile mailboxProfile : accounts) {
            addAccountPreference(parent, mailboxProfile, i);
            i++;
        }
    }

    protected CommonDataManager getCommonDataManager() {
        return ((MailApplication) getApplicationContext()).getDataManager();
    }

    protected abstract String getAccountTitle();

    /**
     * Called once per account, in list order, on every reload.
     */
    protected abstract void addAccountPreference(
            PreferenceScreen preferenceScreen, MailboxProfile account, int position
    );
}
