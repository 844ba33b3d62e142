package ru.pelraro.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

/**
 * A helper class to build operations on {@link android.provider.ContactsContract.RawContacts}
 * and {@link android.provider.ContactsContract.Data}.
 */
class ContactOperationBuilder {
    /** Content values used to build the current operation. */
    private final ContentValues values = new ContentValues();

    /** Whether the operation uses the isSyncAdapter parameter. */
    private boolean syncAdapter;

    /** Whether the operation can be yielded. */
    private boolean yieldAllowed = true;

    /** The batch operations being built. */
    private final BatchOperation operations;

    /** The number of elements at the beginning of the batch. */
    private int backReferenceIndex;

    /** The type of the current operation. */
    private boolean isInsert;

    /** The raw contact's ID. */
    private long rawContactId;

    /**
     * Creates a new builder for inserting a {@code RawContacts} application ID.
     *
     * @param context A context
     * @param internalRawContactId The ID of the contact to add data for
     * @return An insertion builder
     */
    public static ContactOperationBuilder createInsert(Context context, long internalRawContactId, String login, boolean inSync, BatchOperation operation) {
        return new ContactOperationBuilder(context, internalRawContactId, login, inSync, operation);
    }

    /**
     * Creates a new builder for updating a {@link ContactsContract.RawContacts} application ID.
     *
     * @param context A context
     * @param rawContactId The ID of the contact to add data for
     * @return An update builder
     */
    public static ContactOperationBuilder createUpdate(Context context, long rawContactId, boolean inSync, BatchOperation operation) {
        return new ContactOperationBuilder(context, rawContactId, inSync, operation);
    }

    public ContactOperationBuilder(Context context, boolean inSync, BatchOperation operation) {
        this.syncAdapter = inSync;
        this.operations = operation;
    }

    /**
     * Creates a new builder for inserting a {@link ContactsContract.RawContacts} application ID.
     *
     * @param internalContactId The ID of the contact to insert data for
     * @param login The Account name
     * @param inSync is update from sync adapter
     * @param operation the batch where operation appending
     */
    public ContactOperationBuilder(Context context, long internalContactId, String login, boolean inSync, BatchOperation operation) {
        this(context, inSync, operation);
        // Records the batch index of the raw contact insert that is about to be queued, so later
        // data rows can back-reference its generated id.
        this.backReferenceIndex = operations.pendingCount();
        this.isInsert = true;

        values.put(RawContacts.SOURCE_ID, internalContactId);
        values.put(RawContacts.ACCOUNT_TYPE, "gmail.google.mail.app");
        values.put(RawContacts.ACCOUNT_NAME, login);

        final ContentProviderOperation.Builder builder = insertBuilder(RawContacts.CONTENT_URI, syncAdapter, true)
                .withValues(values);
        operations.addOperation(builder.build());
    }

    /**
     * Creates a new builder for updating {@link ContactsContract.RawContacts} application ID.
     *
     * @param rawContactId The ID of the contact to update data for
     * @param batch the batch where operation appending
     */
    public ContactOperationBuilder(Context context, long rawContactId, boolean inSync, BatchOperation batch) {
        this(context, inSync, batch);
        this.isInsert = false;
        this.rawContactId = rawContactId;
    }

    /**
     * Adds contact name values to the current operation.
     *
     * @param display The display name, if set as the primary name
     * @param given The given name, if not set as the primary name
     * @param family The family name, if not set as the primary name
     * @return The builder
     */
    public ContactOperationBuilder withName(String display, String given, String family) {
        // When a display name is given, given and family names are ignored. With no names at all,
        // no row is queued.
        values.clear();
        if (!TextUtils.isEmpty(display)) {
            values.put(StructuredName.DISPLAY_NAME, display);
            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        } else {
            if (!TextUtils.isEmpty(given)) {
                values.put(StructuredName.GIVEN_NAME, given);
                values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            }
            if (!TextUtils.isEmpty(family)) {
                values.put(StructuredName.FAMILY_NAME, family);
                values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            }
        }
        if (values.size() > 0) {
            addDataOperation();
        }
        return this;
    }

    /**
     * Adds e-mail values to the current operation.
     *
     * @param email The e-mail address
     * @return The builder
     */
    public ContactOperationBuilder withEmail(String email) {
        values.clear();
        if (!TextUtils.isEmpty(email)) {
            values.put(Email.DATA, email);
            values.put(Email.TYPE, Email.TYPE_OTHER);
            values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            addDataOperation();
        }
        return this;
    }

    public ContactOperationBuilder withNickname(String nickname) {
        values.clear();
        if (!TextUtils.isEmpty(nickname)) {
            values.put(Nickname.NAME, nickname);
            values.put(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
            addDataOperation();
        }
        return this;
    }

    /**
     * Adds phone values to the current operation.
     *
     * @param phone The phone number
     * @param type The phone type
     * @return The builder
     */
    public ContactOperationBuilder withPhone(String phone, int type) {
        values.clear();
        if (!TextUtils.isEmpty(phone)) {
            values.put(Phone.NUMBER, phone);
            values.put(Phone.TYPE, type);
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            addDataOperation();
        }
        return this;
    }

    /**
     * Adds a group membership to the current operation.
     *
     * @param groupId The group internal ID
     * @return The builder
     */
    public ContactOperationBuilder withGroup(long groupId) {
        // Always queues a membership row, even for a groupId of 0.
        values.clear();
        values.put(GroupMembership.GROUP_ROW_ID, groupId);
        values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        addDataOperation();
        return this;
    }

    public ContactOperationBuilder linkSourceId(long internalId, Uri contactUri) {
        values.clear();
        values.put(RawContacts.SOURCE_ID, internalId);
        addUpdateOperation(contactUri);
        return this;
    }

    /**
     * An update is written only when the address differs. A null server email still differs from a
     * local value and is written as null.
     */
    public ContactOperationBuilder updateEmail(String serverEmail, String localEmail, Uri uri) {
        if (!TextUtils.equals(localEmail, serverEmail)) {
            values.clear();
            values.put(Email.DATA, serverEmail);
            addUpdateOperation(uri);
        }
        return this;
    }

    public ContactOperationBuilder updateName(Uri uri, String oldName, String oldFamily, String oldDisplay,
                                            String newName, String newFamily, String newDisplay) {
        values.clear();
        // As in withName, a non-empty display name takes precedence and given and family names are
        // left unchanged.
        if (TextUtils.isEmpty(newDisplay)) {
            if (!TextUtils.equals(oldName, newName)) {
                values.put(StructuredName.GIVEN_NAME, newName);
            }
            if (!TextUtils.equals(oldFamily, newFamily)) {
                values.put(StructuredName.FAMILY_NAME, newFamily);
            }
        } else {
            if (!TextUtils.equals(oldDisplay, newDisplay)) {
                values.put(StructuredName.DISPLAY_NAME, newDisplay);
            }
        }
        if (values.size() > 0) {
            addUpdateOperation(uri);
        }
        return this;
    }

    public ContactOperationBuilder delete(Uri uri) {
        addDeleteOperation(uri);
        return this;
    }

    /**
     * Adds data values to the current operation.
     */
    private void addDataOperation() {
        if (!isInsert) {
            values.put(Data.RAW_CONTACT_ID, rawContactId);
        }
        final ContentProviderOperation.Builder builder = insertBuilder(Data.CONTENT_URI, syncAdapter, yieldAllowed);
        builder.withValues(values);
        if (isInsert) {
            builder.withValueBackReference(Data.RAW_CONTACT_ID, backReferenceIndex);
        }
        // Only the first operation a builder queues may yield, so the batch cannot yield partway
        // through one contact's rows.
        yieldAllowed = false;
        operations.addOperation(builder.build());
    }

    /**
     * Adds values to the current update operation.
     * @param contactUri The content URI
     */
    private void addUpdateOperation(Uri contactUri) {
        final ContentProviderOperation.Builder builder = updateBuilder(contactUri, syncAdapter, yieldAllowed)
                .withValues(values);
        yieldAllowed = false;
        operations.addOperation(builder.build());
    }

    private void addDeleteOperation(Uri contactUri) {
        final ContentProviderOperation.Builder builder = deleteBuilder(contactUri, syncAdapter, yieldAllowed);
        yieldAllowed = false;
        operations.addOperation(builder.build());
    }

    /**
     * Creates a new contact insertion operation builder. If {@code isSyncAdapter} is set,
     * the URI is marked as coming from a sync adapter.
     *
     * @param uri The target URI to insert into
     * @param isSyncAdapter {@code true} if using the sync adapter URI
     * @param isYieldAllowed {@code true} if the operation can be yielded
     * @return A new builder
     */
    public static ContentProviderOperation.Builder insertBuilder(Uri uri, boolean isSyncAdapter, boolean isYieldAllowed) {
        return ContentProviderOperation.newInsert(withSyncAdapterFlag(uri, isSyncAdapter)).withYieldAllowed(isYieldAllowed);
    }

    /**
     * Creates a new contact update operation builder. If {@code isSyncAdapter} is set,
     * the URI is marked as coming from a sync adapter.
     *
     * @param uri The target URI to update
     * @param isSyncAdapter {@code true} if using the sync adapter URI
     * @param isYieldAllowed {@code true} if the operation can be yielded
     * @return A new builder
     */
    public static ContentProviderOperation.Builder updateBuilder(Uri uri, boolean isSyncAdapter, boolean isYieldAllowed) {
        return ContentProviderOperation.newUpdate(withSyncAdapterFlag(uri, isSyncAdapter)).withYieldAllowed(isYieldAllowed);
    }

    /**
     * Creates a new contact delete operation builder. If {@code isSyncAdapter} is set,
     * the URI is marked as coming from a sync adapter.
     *
     * @param uri The target URI to delete
     * @param isSyncAdapter {@code true} if using the sync adapter URI
     * @param isYieldAllowed {@code true} if the operation can be yielded
     * @return A new builder
     */
    public static ContentProviderOperation.Builder deleteBuilder(Uri uri, boolean isSyncAdapter, boolean isYieldAllowed) {
        return ContentProviderOperation.newDelete(withSyncAdapterFlag(uri, isSyncAdapter)).withYieldAllowed(isYieldAllowed);
    }

    /**
     * Appends the {@link android.provider.ContactsContract#CALLER_IS_SYNCADAPTER}
     * query parameter to the given URI when {@code isSyncAdapter} is set.
     */
    private static Uri withSyncAdapterFlag(Uri uri, boolean isSyncAdapter) {
        // With the flag set, the contacts provider treats the call as coming from a sync adapter.
        return isSyncAdapter ? uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build() : uri;
    }
}
