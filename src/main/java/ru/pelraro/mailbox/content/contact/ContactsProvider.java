package ru.pelraro.mailbox.content.contact;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts store (authority gmail.google.mail.app.contacts):
 * <ul>
 * <li>contact: all contacts; contact/# one by row id;</li>
 * <li>contact/account/{account}: the contacts of an account;</li>
 * <li>contact/contact_phones/{account}/{email}: the phone numbers of a contact.</li>
 * </ul>
 * Deleting contacts deletes their phone numbers.
 */
public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int ACCOUNT_CONTACTS = 3;
    private static final int CONTACT_PHONES = 4;

    private static final String PHONE_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.gmail.google.mail.app.contacts.phone";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(Contact.AUTHORITY, "contact", CONTACTS);
        sUriMatcher.addURI(Contact.AUTHORITY, "contact/#", CONTACT_ID);
        sUriMatcher.addURI(Contact.AUTHORITY, "contact/account/*", ACCOUNT_CONTACTS);
        sUriMatcher.addURI(Contact.AUTHORITY, "contact/contact_phones/*/*", CONTACT_PHONES);
    }

    private ContactsDatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new ContactsDatabaseHelper(getContext());
        return true;
    }

    private static int match(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return match;
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case CONTACT_ID:
                return Contact.CONTENT_ITEM_TYPE;
            case CONTACT_PHONES:
                return PHONE_CONTENT_TYPE;
            default:
                return Contact.CONTENT_TYPE;
        }
    }

    /**
     * The selection of the URI (row id or account) joined with the caller's.
     */
    private static String selection(String own, String given) {
        return TextUtils.isEmpty(given) ? own : "(" + own + ") AND (" + given + ")";
    }

    private static String[] arguments(String[] own, String[] given) {
        if (given == null || given.length == 0) {
            return own;
        }
        String[] result = new String[own.length + given.length];
        System.arraycopy(own, 0, result, 0, own.length);
        System.arraycopy(given, 0, result, own.length, given.length);
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        Cursor cursor;
        switch (match(uri)) {
            case CONTACTS:
                builder.setTables(Contact.TABLE_NAME);
                cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CONTACT_ID:
                builder.setTables(Contact.TABLE_NAME);
                cursor = builder.query(db, projection, selection(Contact.COL_ID + " = ?", selection),
                        arguments(new String[]{uri.getLastPathSegment()}, selectionArgs), null, null, sortOrder);
                break;
            case ACCOUNT_CONTACTS:
                builder.setTables(Contact.TABLE_NAME);
                cursor = builder.query(db, projection, selection(Contact.COL_ACCOUNT + " = ?", selection),
                        arguments(new String[]{uri.getPathSegments().get(2)}, selectionArgs), null, null, sortOrder);
                break;
            default:
                builder.setTables(Phone.TABLE_NAME);
                cursor = builder.query(db, projection, selection(Phone.COL_CONTACT + " = ?", selection),
                        arguments(new String[]{String.valueOf(findContactId(db, uri))}, selectionArgs), null, null, sortOrder);
                break;
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * The row id of the contact of contact/contact_phones/{account}/{email}; -1 when none.
     */
    private static long findContactId(SQLiteDatabase db, Uri uri) {
        List<String> segments = uri.getPathSegments();
        Cursor cursor = db.query(Contact.TABLE_NAME, new String[]{Contact.COL_ID},
                Contact.COL_ACCOUNT + " = ? AND " + Contact.COL_EMAIL + " = ?",
                new String[]{segments.get(2), segments.get(3)}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1L;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Uri result;
        switch (match(uri)) {
            case CONTACTS:
            case ACCOUNT_CONTACTS: {
                ContentValues row = new ContentValues(values);
                if (match(uri) == ACCOUNT_CONTACTS) {
                    row.put(Contact.COL_ACCOUNT, uri.getPathSegments().get(2));
                }
                long id = db.insertWithOnConflict(Contact.TABLE_NAME, null, row, SQLiteDatabase.CONFLICT_REPLACE);
                result = id < 0 ? null : ContentUris.withAppendedId(Contact.CONTENT_URI, id);
                break;
            }
            case CONTACT_PHONES: {
                long contactId = findContactId(db, uri);
                if (contactId < 0) {
                    return null;
                }
                ContentValues row = new ContentValues(values);
                row.put(Phone.COL_CONTACT, contactId);
                long id = db.insert(Phone.TABLE_NAME, null, row);
                result = id < 0 ? null : ContentUris.withAppendedId(uri, id);
                break;
            }
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        notifyChange(uri);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (match(uri)) {
            case CONTACTS:
                count = db.update(Contact.TABLE_NAME, values, selection, selectionArgs);
                break;
            case CONTACT_ID:
                count = db.update(Contact.TABLE_NAME, values, selection(Contact.COL_ID + " = ?", selection),
                        arguments(new String[]{uri.getLastPathSegment()}, selectionArgs));
                break;
            case ACCOUNT_CONTACTS:
                count = db.update(Contact.TABLE_NAME, values, selection(Contact.COL_ACCOUNT + " = ?", selection),
                        arguments(new String[]{uri.getPathSegments().get(2)}, selectionArgs));
                break;
            default:
                count = db.update(Phone.TABLE_NAME, values, selection(Phone.COL_CONTACT + " = ?", selection),
                        arguments(new String[]{String.valueOf(findContactId(db, uri))}, selectionArgs));
                break;
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            switch (match(uri)) {
                case CONTACTS:
                    count = deleteContacts(db, selection, selectionArgs);
                    break;
                case CONTACT_ID:
                    count = deleteContacts(db, selection(Contact.COL_ID + " = ?", selection),
                            arguments(new String[]{uri.getLastPathSegment()}, selectionArgs));
                    break;
                case ACCOUNT_CONTACTS:
                    count = deleteContacts(db, selection(Contact.COL_ACCOUNT + " = ?", selection),
                            arguments(new String[]{uri.getPathSegments().get(2)}, selectionArgs));
                    break;
                default:
                    count = db.delete(Phone.TABLE_NAME, selection(Phone.COL_CONTACT + " = ?", selection),
                            arguments(new String[]{String.valueOf(findContactId(db, uri))}, selectionArgs));
                    break;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private static int deleteContacts(SQLiteDatabase db, String selection, String[] selectionArgs) {
        String contacts = "SELECT " + Contact.COL_ID + " FROM " + Contact.TABLE_NAME
                + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection);
        db.delete(Phone.TABLE_NAME, Phone.COL_CONTACT + " IN (" + contacts + ")", selectionArgs);
        return db.delete(Contact.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * The whole batch is applied in one transaction: all of it or none.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
