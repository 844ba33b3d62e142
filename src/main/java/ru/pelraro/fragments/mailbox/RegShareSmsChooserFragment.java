/*
 * Lets the user share by SMS with phone contacts, as the SMS variant of the base share chooser.
 * SmsContactLoader queries the contacts phone table using its content URI, projection, selection
 * and sort order. readContacts then keeps only rows whose number looks like a phone number and
 * turns them into Contact objects. The contacts the user picks go into a ShareSmsCommand together
 * with the account and the share text. The fragment also supplies the error message and the label,
 * and logs analytics events when it is created and when the user sends.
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
import java.util.regex.Pattern;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.ShareSmsCommand;
import ru.pelraro.mailbox.content.contact.Contact;

public class RegShareSmsChooserFragment extends BaseShareFragment {

    @Analytics
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Events are logged only while the fragment is attached. When it is detached, a
        // NullContextWrapper stands in and its type check skips the logging.
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        final Map<String , String> props = new LinkedHashMap<>();
        props.put("Type", String.valueOf("Sms"));
        if (!(context instanceof NullContextWrapper)){
            AnalyticsHolder.getLogger(context).logEvent("Social_Links_View", props);
        }
    }

    @Override
    public Loader<List<Contact>> onCreateLoader(int i, Bundle bundle) {
        return new SmsContactLoader(getActivity());
    }

    @Override
    protected BaseCommand createShareCommand(List<Contact> contacts) {
        // The command receives the account and the sharing text, as the email chooser's does.
        return new ShareSmsCommand(getActivity().getApplicationContext(), new ShareSmsCommand.Params(getAccountName(), contacts, getShareText()));
    }

    @Override
    protected int getErrorMessageResId() {
        return R.string.reg_share_sms_error;
    }

    @Override
    protected String getLabel() {
        // The activity can override the label through an intent extra whose key is a string
        // resource. Without that extra, the default label is formatted with the main domain.
        String fragmentLabelString = getActivity().getIntent().getStringExtra(getString(R.string.extra_sms_fragment_label_key));
        if (fragmentLabelString == null) {
            fragmentLabelString = getString(R.string.reg_share_chooser_sms_label, getString(R.string.main_domain));
        }
        return fragmentLabelString;
    }

    @Analytics
    @Override
    protected void onSend() {
        // The base class's send handling runs first, and only then is the "Send" action event
        // logged.
        super.onSend();
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        final Map<String, String> props = new LinkedHashMap<>();
        props.put("Type", String.valueOf("Sms"));
        props.put("Action", String.valueOf("Send"));
        if (!(context instanceof NullContextWrapper)){
            AnalyticsHolder.getLogger(context).logEvent("Social_Links_Action", props);
        }
    }
    protected static class SmsContactLoader extends ContactsLoader {

        /**
         * The number must be an optional leading plus followed by one or more digits, dots,
         * spaces, parentheses or hyphens. Because matches() tests the whole string, "+7 (912)
         * 555-01-02" passes and "12a" fails; the lazy quantifier makes no difference under
         * matches().
         */
        private final Pattern phonePattern = Pattern.compile("^\\+?[0-9. ()-]+?");

        public SmsContactLoader(Context context) {
            super(context);
        }

        boolean isPhoneNumber(String phone){
            // A null or empty number is rejected before the matcher runs.
            return !TextUtils.isEmpty(phone) && phonePattern.matcher(phone).matches();
        }

        @Override
        protected Collection<Contact> readContacts(Cursor cursor) {
            // An insertion-ordered set keeps contacts in cursor order, which is the display-name
            // order from getSortOrder.
            Collection<Contact> contacts = new LinkedHashSet<>();
            while (cursor.moveToNext()) {
                // Columns are looked up by name, so each one read here must also be listed in
                // getProjection.
                String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (isPhoneNumber(phone)) {
                    Contact contact = new Contact();
                    contact.setId(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));
                    contact.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                    // For SMS the contact's connect data is the raw phone number, exactly as
                    // stored.
                    contact.setConnectData(phone);
                    contacts.add(contact);
                }
            }
            return contacts;
        }

        @Override
        protected String[] getProjection() {
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER};
            return projection;
        }

        @Override
        protected String getSelection() {
            // Null, empty and lone "-" numbers are dropped by the query itself. A lone "-" would
            // otherwise pass the phone pattern in isPhoneNumber, so this clause is what excludes
            // it.
            String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL" + " AND "
                    + ContactsContract.CommonDataKinds.Phone.NUMBER + " != ''" + " AND "
                    + ContactsContract.CommonDataKinds.Phone.NUMBER + " != '-' ";
            return selection;
        }

        @Override
        protected String getSortOrder() {
            // Contacts are sorted by name, ignoring case and ascending.
            return ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC";
        }

        @Override
        protected Uri getContentUri() {
            return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        }
    }
}
