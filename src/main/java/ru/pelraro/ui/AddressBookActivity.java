/*
 * Contact picker activity. It shows the address book fragment and logs a contacts view event on
 * creation. When a contact is tapped, it returns that contact's email and display name as a
 * RESULT_OK result and finishes.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.mailbox.AddressBookFragment;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.contact.Contact;

public class AddressBookActivity extends BaseMailActivity implements ContactListener {
    @Override
    @Analytics
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressbook);
        if (savedInstanceState == null) {
            // Only a fresh start adds the fragment, because on recreation the container already
            // holds the restored one.
            addFragmentToContainer(R.id.fragment_container, AddressBookFragment.newInstance());
        }

        Map<String, String> eventParams = new LinkedHashMap<>();

        if (!((Object) this instanceof NullContextWrapper)) {
            // The event carries an empty parameter map and is logged on every onCreate,
            // recreations included.
            AnalyticsHolder.getLogger(this).logEvent("Contacts_View", eventParams);
        }
    }

    @Override
    public void onContactClicked(Contact contact) {
        Intent data = new Intent();
        data.putExtra("contact_email", contact.getEmail());
        data.putExtra("contact_display_name", contact.getDisplayName());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        // No result is set here, so the caller receives the default RESULT_CANCELED.
        finish();
    }
}
