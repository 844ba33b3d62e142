package ru.pelraro.mailbox.content.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The address book store as the contacts sync writes it (batches on contact/, the phones under
 * contact/contact_phones/{account}/{email}) and as the profile cleanup empties it (delete on
 * contact/ by account).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactsProviderTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsProvider.class, Contact.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static ContentProviderOperation insertContact(String account, String email) {
        return ContentProviderOperation.newInsert(Contact.CONTENT_URI)
                .withValue("account", account)
                .withValue("email", email)
                .withValue("display_name", email)
                .withValue("priority", 1)
                .build();
    }

    private static Uri phonesUri(String account, String email) {
        return Contact.CONTENT_URI.buildUpon().appendPath("contact_phones").appendPath(account).appendPath(email).build();
    }

    private static ContentProviderOperation insertPhone(String account, String email, String number) {
        return ContentProviderOperation.newInsert(phonesUri(account, email))
                .withValue("type", 2)
                .withValue("phone_number", number)
                .build();
    }

    private int count(Uri uri) {
        Cursor cursor = mResolver.query(uri, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void syncedContactsAndPhonesAreScopedByAccountAndClearedWithIt() throws Exception {
        ArrayList<ContentProviderOperation> contacts = new ArrayList<ContentProviderOperation>();
        contacts.add(insertContact("a@host.ru", "x@host.ru"));
        contacts.add(insertContact("a@host.ru", "y@host.ru"));
        contacts.add(insertContact("b@host.ru", "x@host.ru"));
        mResolver.applyBatch(Contact.AUTHORITY, contacts);
        ArrayList<ContentProviderOperation> phones = new ArrayList<ContentProviderOperation>();
        phones.add(insertPhone("a@host.ru", "x@host.ru", "+70000000001"));
        phones.add(insertPhone("b@host.ru", "x@host.ru", "+70000000002"));
        mResolver.applyBatch(Contact.AUTHORITY, phones);

        // no contact of that email in the account: the phone has nowhere to go
        assertNull(mResolver.insert(phonesUri("a@host.ru", "z@host.ru"), new ContentValues()));

        assertEquals(2, mResolver.delete(Contact.CONTENT_URI, "account= ?", new String[]{"a@host.ru"}));

        assertEquals(1, count(Contact.CONTENT_URI));
        assertEquals(1, count(phonesUri("b@host.ru", "x@host.ru")));
        // the phones of the deleted contacts went with them
        Cursor allPhones = new ContactsDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query(Phone.TABLE_NAME, null, null, null, null, null, null);
        try {
            assertEquals(1, allPhones.getCount());
        } finally {
            allPhones.close();
        }
    }
}
