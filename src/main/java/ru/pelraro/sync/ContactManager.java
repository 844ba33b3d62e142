/*
 * Mirrors a list of ContactEntry records into the system contacts provider as raw contacts of this
 * app's account type, keyed by each entry's id stored in RawContacts.SOURCE_ID. syncContacts first
 * queues deletes for raw contacts whose source id is absent from the list. It then inserts or
 * updates one raw contact per entry, building rows with ContactOperationBuilder and applying them
 * through a BatchOperation in chunks. The remaining static methods manage the account's Settings
 * row, probe the contacts provider and remove the account's raw contacts or settings.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ContactManager", logLevel = Level.D)
public class ContactManager {

    /**
     * Returns the SOURCE_ID of each raw contact of the given account, with name and type passed as
     * URI query parameters rather than as a selection. A null cursor gives an empty list.
     */
    private static List<Long> queryRawContactIds(ContentResolver resolver, String accountType, String login) {
        List<Long> result = new ArrayList<>();
        Uri uri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, login)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType)
                .build();
        Cursor cursor = resolver.query(uri, new String[]{RawContacts.SOURCE_ID}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Synchronized on the class, so two syncs cannot interleave their batches. Updates run only
     * when every deletion chunk applied without error.
     */
    public static synchronized void syncContacts(Context context, String login, List<ContactEntry> contactList, long groupId) {
        boolean success = applyDeletions(context, login, contactList);
        if (success) {
            applyUpdates(context, login, contactList, groupId);
        }
    }

    private static boolean applyDeletions(Context context, String login, List<ContactEntry> contactList) {
        final ContentResolver resolver = context.getContentResolver();
        BatchOperation operation = new BatchOperation(resolver);
        // Every source id stored for this login; those missing from contactList are the deletion
        // candidates.
        final List<Long> contactsToDelete = queryRawContactIds(resolver, "gmail.google.mail.app", login);

        for (Long id : contactsToDelete) {
            // isMissingFrom scans the whole list, so this loop costs stored count times list size
            // comparisons.
            if (isMissingFrom(contactList, id)) {
                // The lookup matches source id and account type only, not login. A result of 0
                // means no row, and the id is skipped.
                long rawContactId = findRawContactId(resolver, id);
                if (rawContactId != 0) {
                    // Queues a delete of the raw contact row carrying the sync-adapter flag.
                    addSyncFlagOperation(context, rawContactId, operation);
                    // Applies early once more than 100 operations are pending, that is at the
                    // 101st. The pass stops at the first failing chunk, and chunks already applied
                    // stay applied.
                    if (operation.pendingCount() > 100) {
                        if (operation.apply().hasError()) {
                            return false;
                        }
                    }
                }
            }
        }
        // The final apply covers the remainder below the threshold. Success is reported only if it
        // also has no error.
        return !operation.apply().hasError();
    }

    private static boolean applyUpdates(Context context, String login, List<ContactEntry> contactList, long groupId) {
        ContentResolver resolver = context.getContentResolver();
        BatchOperation operation = new BatchOperation(resolver);
        for (ContactEntry contact : contactList) {
            // An entry whose id is already a SOURCE_ID of this account type is updated in place.
            // Otherwise a new raw contact is inserted into groupId.
            long rawContactId = findRawContactId(resolver, contact.getId());
            if (rawContactId != 0) {
                // linkContact is false, so SOURCE_ID is not rewritten. The last boolean,
                // updateNickName, is what updateRawContact hands to the builder as its
                // sync-adapter flag.
                updateRawContact(context, resolver, contact, false, true, true, true, rawContactId, operation);
            } else {
                insertRawContact(context, login, contact, groupId, true, operation);
            }
            // Uses the same chunking as applyDeletions: more than 100 pending operations are
            // applied, and a failing chunk ends the pass with false.
            if (operation.pendingCount() > 100) {
                if (operation.apply().hasError()) {
                    return false;
                }
            }
        }
        return !operation.apply().hasError();
    }

    /**
     * Returns true when no entry has this id, so an empty list makes every id missing.
     */
    private static boolean isMissingFrom(List<ContactEntry> contactList, Long id) {
        for (ContactEntry contact : contactList) {
            if (contact.getId() == id) {
                return false;
            }
        }
        return true;
    }

    /**
     * createInsert queues the RawContacts insert first and records its batch index, so each data
     * row added after it gets RAW_CONTACT_ID by back-reference to that insert. Empty name, email,
     * nickname or phone values add no row, but the group membership row is always added. These
     * operations have to reach the provider in the same batch as the raw contact insert for that
     * index to resolve.
     */
    public static void insertRawContact(Context context, String login, ContactEntry contact, long groupId, boolean inSync, BatchOperation operation) {
        ContactOperationBuilder builder = ContactOperationBuilder.createInsert(context, contact.getId(), login, inSync, operation);
        builder.withName(contact.getDisplayName(), contact.getFirstName(), contact.getLastName())
                .withEmail(contact.getEmail())
                .withGroup(groupId)
                .withNickname(contact.getNickname());
        for (ContactEntry.ContactField contactField : contact.getPhones()) {
            builder.withPhone(contactField.getNumber(), contactField.getType());
        }
    }

    public static void updateRawContact(Context context, ContentResolver resolver, ContactEntry entry,
                                        boolean linkContact, boolean updateContact, boolean updateWholeName, boolean updateNickName,
                                        long rawContactId, BatchOperation operation) {
        final String rawContactIdString = String.valueOf(rawContactId);
        // Reads every Data row of the raw contact. The indexes below follow ContactDataProjection:
        // 0 _ID, 2 MIMETYPE, 3 DATA1, 4 DATA2, 5 DATA3.
        final Cursor c = resolver.query(ContactDataProjection.uri, ContactDataProjection.projection,
                Data.RAW_CONTACT_ID + "=?", new String[]{rawContactIdString}, null);
        int emailCount = 0;
        boolean hasNickName = false;
        ContactOperationBuilder builder = ContactOperationBuilder.createUpdate(context, rawContactId, updateNickName, operation);
        try {
            while(c.moveToNext()) {
                long dataId = c.getLong(0);
                String mimetype = c.getString(2);
                Uri dataUri = ContentUris.withAppendedId(Data.CONTENT_URI, dataId);
                if (mimetype.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                    // For StructuredName rows DATA1 is the display name, DATA2 the given name and
                    // DATA3 the family name. updateName queues an update only for fields that
                    // differ, and uses the display name alone when the entry has one.
                    builder.updateName(dataUri, c.getString(4), c.getString(5),
                            c.getString(3), entry.getFirstName(), entry.getLastName(), entry.getDisplayName());
                } else if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {
                    // removing all phones for a while
                    int type = c.getInt(4);
                    // Every stored phone row is deleted here and the entry's phones are re-added
                    // after the loop, so phones are replaced wholesale rather than matched.
                    builder.delete(dataUri);
                } else if (mimetype.equals("vnd.android.cursor.item/photo")) {
                    // photos are left as they are
                } else if (mimetype.equals(Nickname.CONTENT_ITEM_TYPE)) {
                    // An existing nickname row is left unchanged, and it prevents a new nickname
                    // row below.
                    hasNickName = true;
                } else if (mimetype.equals(Email.CONTENT_ITEM_TYPE)) {
                    // Each stored email row is rewritten to the entry's single email when its
                    // DATA1 differs. With two stored rows, both end up holding the same address.
                    builder.updateEmail(entry.getEmail(), c.getString(3), dataUri);
                    ++emailCount;
                }
            }
        } finally {
            c.close();
        }
        for (ContactEntry.ContactField contactField : entry.getPhones()) {
            builder.withPhone(contactField.getNumber(), contactField.getType());
        }
        // Only a raw contact with no email row gets the entry's email inserted, tied to
        // rawContactId because the builder is in update mode.
        if (emailCount == 0) {
            builder.withEmail(entry.getEmail());
        }
        if (!hasNickName) {
            builder.withNickname(entry.getNickname());
        }
        // Rewrites the raw contact's SOURCE_ID to the entry id.
        if (linkContact) {
            Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
            builder.linkSourceId(entry.getId(), rawContactUri);
        }
    }


    /**
     * The column order is fixed because updateRawContact reads these columns by index.
     */
    private static final class ContactDataProjection {
        public static final String[] projection = new String[] {
                Data._ID, RawContacts.SOURCE_ID, Data.MIMETYPE,
                Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA15,
                "data_sync1"
        };
        public static final Uri uri = Data.CONTENT_URI;
    }

    /**
     * findRawContactId reads index 0, the raw contact _ID.
     */
    private static final class RawContactProjection {
        public static final String[] projection = new String[]{
                RawContacts._ID, RawContacts.CONTACT_ID
        };

        public static final Uri uri = RawContacts.CONTENT_URI;
    }

    /**
     * Inserts a Settings row for the account saying whether contacts in no group are shown: 1 for
     * true, 0 for false.
     */
    public static void setUngroupedVisible(Context context, Account account, boolean ungroupedVisible) {
        ContentValues values = new ContentValues();
        values.put(Settings.ACCOUNT_NAME, account.name);
        values.put(Settings.ACCOUNT_TYPE, "gmail.google.mail.app");
        values.put(Settings.UNGROUPED_VISIBLE, ungroupedVisible ? 1 : 0);
        context.getContentResolver().insert(Settings.CONTENT_URI, values);
    }

    /**
     * Despite its name, this queues a delete of the raw contact. The sync-adapter flag makes
     * ContactsContract drop the row instead of only marking it deleted.
     */
    private static void addSyncFlagOperation(Context context, long rawContactId, BatchOperation operation) {
        operation.addOperation(ContactOperationBuilder.deleteBuilder(
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
                true /* isSyncAdapter */,
                true /* isYieldAllowed */).build());
    }

    /**
     * This is the same literal the other methods pass inline as the account type. All of them must
     * match for lookups to find inserted rows.
     */
    private static final String APP_ACCOUNT_TYPE = "gmail.google.mail.app";

    /**
     * Returns the _ID of the first raw contact of this account type whose SOURCE_ID equals
     * sourceId, or 0 for a null or empty cursor. The constant type is written into the SQL, while
     * the id is bound as an argument.
     */
    private static long findRawContactId(ContentResolver contentResolver, long sourceId) {
        final String selection = RawContacts.ACCOUNT_TYPE + "='" + APP_ACCOUNT_TYPE + "'" + " AND " +
                RawContacts.SOURCE_ID + "=?";
        final Cursor c = contentResolver.query(RawContactProjection.uri,
                RawContactProjection.projection, selection, new String[]{String.valueOf(sourceId)}, null);
        try {
            return c != null && c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static boolean isContactsProviderAvailable(Context context) {
        ContentProviderClient client = null;
        try {
            client = context.getContentResolver().acquireContentProviderClient("com.android.contacts");
            return client != null;
        } finally {
            if (client != null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    client.close();
                } else {
                    client.release();
                }
        }
    }

    /**
     * The sync-adapter parameter makes the provider remove the account's raw contacts outright
     * rather than mark them deleted.
     */
    public static void deleteRawContacts(Context context, Account account) {
        Uri uri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, APP_ACCOUNT_TYPE)
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
        context.getContentResolver().delete(uri, null, null);
    }


    /**
     * Removes the Settings rows for this account name and app account type, which are the rows
     * setUngroupedVisible writes.
     */
    public static void deleteSettings(Context context, Account account) {
        context.getContentResolver().delete(Settings.CONTENT_URI, Settings.ACCOUNT_NAME + " = ? AND " + Settings.ACCOUNT_TYPE + " = ?", new String[]{account.name, APP_ACCOUNT_TYPE});
    }
}
