/*
 * Reconciles one account's rows in the app's own contacts provider with an incoming contact list,
 * matching rows by email. An existing email gets an update plus removal of its phone rows, and a
 * new email gets an insert. After that batch is applied, every contact's phones are inserted and
 * rows whose email left the list are deleted. Operations go out in chunks through applyBatch2,
 * then a resource-invalidated notification for the profile's contacts URI is sent.
 */
package ru.pelraro.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.Phone;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MergeContacsLocal", logLevel = Level.D)
public class ContactsMerger {

    private Context context;
    private final String accountName;
    /**
     * A HashSet, so contacts equal under Contact's equals collapse into one.
     */
    private final Set<Contact> contacts;
    /**
     * Chunks are applied once the list exceeds this, that is at 51 operations.
     */
    private final int batchLimit = 50;

    public ContactsMerger(Context context, String accountName, List<Contact> contacts) {
        this.context = context;
        this.accountName = accountName;
        this.contacts = new HashSet<>(contacts);
    }

    public void mergeWithProvider() {
        Cursor cursor = null;
        try {
            // Lists only this account's rows, with _id and email. The same cursor feeds both the
            // email set and the stale-row pass.
            Uri uri = Contact.CONTENT_URI.buildUpon().appendPath("account").appendPath(accountName).build();
            cursor = context.getContentResolver().query(uri, new String[]{"_id", "email"}, null, null, null);
            // Any exception from the query or the merge is caught and dropped, and chunks applied
            // before it stay applied.
            applyMerge(cursor);
        } catch (Exception e) {
            // failures while merging are ignored
        } finally {
            if (cursor != null) cursor.close();
        }
        // Runs whether or not the merge succeeded, leaving this merger with no contacts.
        contacts.clear();
    }

    private Set<String> collectEmails() {
        Set<String> emails = new HashSet<>();
        for (Contact c : contacts) {
            emails.add(c.getEmail());
        }
        return emails;
    }

    private void applyMerge(Cursor cursor) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        Set<String> emails = readEmails(cursor);
        for (Contact c : contacts) {
            if (emails.contains(c.getEmail())) {
                ops.add(buildUpdateOp(c));
                // Clears an existing contact's stored phones so the later phone inserts replace
                // them.
                ops.add(buildPhoneDeleteOp(c));
                flushIfFull(ops);
            } else {
                ops.add(buildInsertOp(c));
            }
            flushIfFull(ops);
        }
        emails.clear();
        // Applies the contact rows before any phone insert is queued, so each phone's contact,
        // including a newly inserted one, exists by then.
        applyBatch2(ops);

        addPhoneOperations(ops);

        deleteStaleContacts(cursor, ops);

        applyBatch2(ops);

        CommonDataManager manager = CommonDataManager.from(context);
        manager.notifyResourceInvalidated(MailboxProfile.getContentUri(manager.getMailboxContext().getProfile().getLogin()).buildUpon()
                .appendPath("contacts")
                .build());
    }

    private void addPhoneOperations(ArrayList<ContentProviderOperation> ops) {
        for (Contact contact : contacts) {
            for (Phone phone : contact.getPhones()) {
                ops.add(buildPhoneInsertOp(phone));
                flushIfFull(ops);
            }
        }
    }

    private void deleteStaleContacts(Cursor cursor, ArrayList<ContentProviderOperation> ops) {
        Set<String> merged = collectEmails();
        // Rewinds the cursor that readEmails already walked to its end.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String cur = cursor.getString(cursor.getColumnIndex("email"));
            // A stored email absent from the incoming list marks its row for deletion by _id,
            // column 0.
            if (!merged.contains(cur)) { // can delete this contact
                ops.add(ContentProviderOperation.newDelete(
                        ContentUris
                                .withAppendedId(Contact.CONTENT_URI,
                                        cursor.getLong(0))).build());
                flushIfFull(ops);
            }
            cursor.moveToNext();
        }
    }

    private void flushIfFull(ArrayList<ContentProviderOperation> ops) {
        if (ops.size() > batchLimit) {
            applyBatch2(ops);
        }
    }

    private void applyBatch2(ArrayList<ContentProviderOperation> ops) {
        // An empty list is skipped; otherwise the batch goes to the app's contacts authority.
        if (ops.size() == 0) return;
        try {
            context.getContentResolver().applyBatch("gmail.google.mail.app.contacts", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } finally {
            // Clears the list even after a failure, so failed operations are discarded rather than
            // retried.
            ops.clear();
        }
    }

    private Set<String> readEmails(Cursor cursor) {
        Set<String> localEmails = new HashSet<>();

        // A null cursor yields an empty set, which makes every contact an insert.
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String email = cursor.getString(cursor.getColumnIndex("email"));
                localEmails.add(email);
                cursor.moveToNext();
            }
        }
        return localEmails;
    }

    private ContentProviderOperation  buildUpdateOp(Contact c) {
        return ContentProviderOperation.newUpdate(
                Contact.CONTENT_URI.buildUpon()
                        .appendPath("account")
                        .appendPath(accountName)
                        .build())
                .withSelection("email = ?", new String[]{c.getEmail()})
                .withValue("account", accountName)
                .withValue("email", c.getEmail())
                .withValue("display_name", c.getDisplayName())
                .withValue("name", c.getName())
                .withValue("lastname", c.getLastName())
                .withValue("priority", c.getPriority())
                .withValue("email_words", c.getEmailWords())
                .withValue("name_words", c.getNameWords())
                .build();
    }

    private ContentProviderOperation buildInsertOp(Contact c) {
        // Inserts through the base URI, with the account as a column value rather than a path
        // segment.
        return ContentProviderOperation.newInsert(Contact.CONTENT_URI)
                .withValue("account", accountName)
                .withValue("email", c.getEmail())
                .withValue("display_name", c.getDisplayName())
                .withValue("name", c.getName())
                .withValue("lastname", c.getLastName())
                .withValue("priority", c.getPriority())
                .withValue("email_words", c.getEmailWords())
                .withValue("name_words", c.getNameWords())
                .build();
    }

    private ContentProviderOperation buildPhoneInsertOp(Phone phone) {
        // A phone row is addressed by the account and its owning contact's email in the path.
        return ContentProviderOperation.newInsert(Contact.CONTENT_URI.buildUpon()
                .appendPath("contact_phones")
                .appendPath(accountName)
                .appendPath(phone.getContact().getEmail())
                .build())
                .withValue("type", phone.getType())
                .withValue("phone_number", phone.getPhoneNumber())
                .build();
    }

    private ContentProviderOperation buildPhoneDeleteOp(Contact contact) {
        // Deletes every phone row under the contact's email, with no further selection.
        return ContentProviderOperation.newDelete(Contact.CONTENT_URI.buildUpon()
                .appendPath("contact_phones")
                .appendPath(accountName)
                .appendPath(contact.getEmail())
                .build())
                .build();
    }
}
