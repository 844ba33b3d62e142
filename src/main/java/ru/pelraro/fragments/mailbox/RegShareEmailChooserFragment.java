/*
 * Lets a user share a text by email with phone contacts from the signed-in account. A loader reads
 * contacts that have a usable email address from the contacts provider, sorted by name. The chosen
 * contacts go into a ShareMailCommand together with the account name and share text. Screen views
 * and sends are logged as analytics events, but only while the fragment is attached to an
 * activity.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import gmail.google.mail.app.R;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.ShareMailCommand;
import ru.pelraro.mailbox.content.contact.Contact;

public class RegShareEmailChooserFragment extends BaseShareFragment {

    @Override
    @Analytics
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logging needs an attached activity. When the fragment is detached, a NullContextWrapper
        // is chosen and the check below skips the event.
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Type", String.valueOf("Email"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Social_Links_View", params);
        }
    }

    @Override
    public Loader<List<Contact>> onCreateLoader(final int id, final Bundle args) {
        return new EmailContactsLoader(getActivity());
    }

    @Override
    protected BaseCommand createShareCommand(List<Contact> adapter) {
        return new ShareMailCommand(getActivity().getApplicationContext(),
                new ShareMailCommand.Params(getAccountName(), adapter, getShareText()));
    }

    @Override
    protected int getErrorMessageResId() {
        return R.string.reg_share_mail_error;
    }

    @Override
    @Analytics
    protected void onSend() {
        // Logs after the base send runs, using the same attached-activity check as onCreate.
        super.onSend();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Type", String.valueOf("Email"));
        params.put("Action", String.valueOf("Send"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Social_Links_Action", params);
        }
    }

    @Override
    protected String getLabel() {
        // An intent extra, keyed by a string resource, sets the label. Without it, a default label
        // is formatted with the main domain string.
        String label = getActivity().getIntent().getStringExtra(getString(R.string.extra_email_fragment_label_key));
        if (label == null) {
            label = getString(R.string.reg_share_chooser_mail_label, getString(R.string.main_domain));
        }
        return label;
    }

    protected static class EmailContactsLoader extends BaseShareFragment.ContactsLoader {

        public EmailContactsLoader(Context context) {
            super(context);
        }

        @Override
        protected Collection<Contact> readContacts(Cursor cursor) {
            // A linked set keeps the cursor's name order, and rows that Contact considers equal
            // are kept once. Each contact carries its id, primary display name and email as
            // connect data. Rows with an empty email are skipped, a second guard after
            // getSelection.
            final Set<Contact> contacts = new LinkedHashSet<Contact>();
            while (cursor.moveToNext()) {
                final String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                if (!TextUtils.isEmpty(email)) {
                    final Contact ci = new Contact();
                    ci.setId(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)));
                    ci.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY)));
                    ci.setConnectData(email);
                    contacts.add(ci);
                }
            }
            return contacts;
        }

        @Override
        protected String[] getProjection() {
            return new String[]{
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
                    ContactsContract.CommonDataKinds.Email.DATA
            };
        }

        @Override
        protected String getSelection() {
            // Excludes rows whose email is null, empty or a single dash before readContacts sees
            // them.
            return ContactsContract.Data.DATA1 + " IS NOT NULL AND " + ContactsContract.Data.DATA1 + " != '' AND " + ContactsContract.Data.DATA1 + " != '-'";
        }

        @Override
        protected String getSortOrder() {
            // Case-insensitive ascending order by primary display name.
            return ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY + " COLLATE NOCASE ASC";
        }

        @Override
        protected Uri getContentUri() {
            // Email data rows hold one address each, so a person with two addresses yields two
            // rows.
            return ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        }
    }
}
