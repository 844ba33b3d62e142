package ru.pelraro.mailbox.content.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.addressbook.AddressSuggestion;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;

/**
 * Reads the email addresses of the phone's own address book (READ_CONTACTS must be granted):
 * each address gives one contact, with no account of this app.
 */
public final class SystemContactsProviderHelper {

    private static final String[] PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Email.TIMES_CONTACTED,
            ContactsContract.CommonDataKinds.Email.CONTACT_ID
    };

    private SystemContactsProviderHelper() {
    }

    /**
     * @param includeInvisible true to read also the contacts outside the visible groups
     */
    public static List<Contact> getSystemContacts(Context context, boolean includeInvisible) {
        String selection = includeInvisible ? null : ContactsContract.CommonDataKinds.Email.IN_VISIBLE_GROUP + " = 1";
        return readContacts(context, selection, null, null);
    }

    /**
     * The contacts whose name or address contains the query, most contacted first.
     */
    public static List<Contact> getSudggestions(Context context, String query, int limit) {
        if (TextUtils.isEmpty(query)) {
            return new ArrayList<Contact>();
        }
        String selection = ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY + " LIKE ? OR "
                + ContactsContract.CommonDataKinds.Email.ADDRESS + " LIKE ?";
        String like = "%" + query + "%";
        return readContacts(context, selection, new String[]{like, like},
                ContactsContract.CommonDataKinds.Email.TIMES_CONTACTED + " DESC LIMIT " + limit);
    }

    /**
     * The addresses matching any of the LIKE patterns, most contacted first, as suggestions of
     * the given kind.
     */
    public static List<AddressSuggestion> getEmailStartWithSudggestions(Context context, String[] patterns, int limit,
                                                                        AddressbookAutoCompleteAdapter.SudggestionType type) {
        List<AddressSuggestion> result = new ArrayList<AddressSuggestion>();
        if (patterns == null || patterns.length == 0) {
            return result;
        }
        StringBuilder selection = new StringBuilder();
        for (int i = 0; i < patterns.length; i++) {
            if (i > 0) {
                selection.append(" OR ");
            }
            selection.append(ContactsContract.CommonDataKinds.Email.ADDRESS).append(" LIKE ?");
        }
        for (Contact contact : readContacts(context, selection.toString(), patterns,
                ContactsContract.CommonDataKinds.Email.TIMES_CONTACTED + " DESC LIMIT " + limit)) {
            result.add(new AddressSuggestion(contact.getEmail(), contact.getDisplayName(), contact.getPriority(), type));
        }
        return result;
    }

    private static List<Contact> readContacts(Context context, String selection, String[] args, String sortOrder) {
        List<Contact> contacts = new ArrayList<Contact>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    PROJECTION, selection, args, sortOrder);
            while (cursor != null && cursor.moveToNext()) {
                String email = cursor.getString(0);
                if (!TextUtils.isEmpty(email)) {
                    Contact contact = new Contact(email, cursor.getString(1), "", cursor.getString(1), cursor.getInt(2), null);
                    contact.setId(cursor.getLong(3));
                    contacts.add(contact);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contacts;
    }
}
