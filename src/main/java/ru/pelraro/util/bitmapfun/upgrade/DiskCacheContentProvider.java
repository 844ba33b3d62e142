package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.FileNotFoundException;

import ru.pelraro.util.ArrayUtil;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "DiskCacheContentProvider", logLevel = Level.D)
public class DiskCacheContentProvider extends ContentProvider {
    /**
     * Authority must match the one registered with the UriMatcher below.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://gmail.google.mail.app.images.cache");

    private static final int URI_PATTERN_IMAGE_PARAMETERS = 1;
    private static final int URI_PATTERN_IMAGE_PARAMETERS_ID = 2;

    private static UriMatcher uriMatcher = new UriMatcher(0);

    static {
        uriMatcher.addURI("gmail.google.mail.app.images.cache", "/image_parameters/*", URI_PATTERN_IMAGE_PARAMETERS_ID);
        uriMatcher.addURI("gmail.google.mail.app.images.cache", "/image_parameters", URI_PATTERN_IMAGE_PARAMETERS);
        uriMatcher.addURI("gmail.google.mail.app.images.cache", "image_parameters/*", URI_PATTERN_IMAGE_PARAMETERS_ID);
        uriMatcher.addURI("gmail.google.mail.app.images.cache", "image_parameters", URI_PATTERN_IMAGE_PARAMETERS);
    }

    private ActivityListenerHost dbHelper;

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new ActivityListenerHost(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // In every write and query path, an item URI narrows the caller's selection to that row's
        // _id. The id argument is appended after the caller's arguments because "_id = ?" comes
        // first in the clause; this relies on ArrayUtil.concat putting the second array last.
        String _selection;
        String[] _selectionArgs;
        switch (uriMatcher.match(uri)) {
            case URI_PATTERN_IMAGE_PARAMETERS:
                _selection = selection;
                _selectionArgs = selectionArgs;
                break;
            case URI_PATTERN_IMAGE_PARAMETERS_ID:
                _selection = new StringBuilder()
                        .append("_id")
                        .append("= ?")
                        .append(TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')')
                        .toString();
                _selectionArgs = ArrayUtil.concat(selectionArgs, new String[]{getImageId(uri)});
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // The table is read with the combined selection; the notification URI lets cursors refresh
        // after insert, update or delete notifications.
        Cursor answer = dbHelper.getReadableDatabase().query("image_parameters", projection, _selection, _selectionArgs, null, null, sortOrder);
        answer.setNotificationUri(getContext().getContentResolver(), uri);
        return answer;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are accepted only on the collection URI; an item URI is rejected.
        if (uriMatcher.match(uri) != URI_PATTERN_IMAGE_PARAMETERS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long rowId = dbHelper.getWritableDatabase().insert("image_parameters", null, values);
        // A row id of -1 signals a failed insert and returns null without notifying.
        if (rowId > 0) {
            // The returned URI is built from AvatarRecord.CONTENT_URI, not from the URI that was
            // passed in.
            Uri newUri = ContentUris.withAppendedId(AvatarRecord.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(newUri, null);
            return newUri;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String _selection;
        String[] _selectionArgs;
        switch (uriMatcher.match(uri)) {
            case URI_PATTERN_IMAGE_PARAMETERS:
                _selection = selection;
                _selectionArgs = selectionArgs;
                break;
            case URI_PATTERN_IMAGE_PARAMETERS_ID:
                _selection = new StringBuilder()
                        .append("_id")
                        .append("= ?")
                        .append(TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')')
                        .toString();
                _selectionArgs = ArrayUtil.concat(selectionArgs, new String[]{getImageId(uri)});
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        int rowCount = dbHelper.getWritableDatabase().delete("image_parameters", _selection, _selectionArgs);
        // Observers are notified only when rows actually changed.
        if (rowCount > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String _selection;
        String[] _selectionArgs;
        switch (uriMatcher.match(uri)) {
            case URI_PATTERN_IMAGE_PARAMETERS:
                _selection = selection;
                _selectionArgs = selectionArgs;
                break;
            case URI_PATTERN_IMAGE_PARAMETERS_ID:
                _selection = new StringBuilder()
                        .append("_id")
                        .append("= ?")
                        .append(TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')')
                        .toString();
                _selectionArgs = ArrayUtil.concat(selectionArgs, new String[]{getImageId(uri)});
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        int rowCount = dbHelper.getWritableDatabase().update("image_parameters", values, _selection, _selectionArgs);
        if (rowCount > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowCount;
    }

    /**
     * The dir type applies to the collection URI and the item type to the _id URI.
     */
    @Override
    public String getType(Uri uri) {
        String answer;
        switch (uriMatcher.match(uri)) {
            case URI_PATTERN_IMAGE_PARAMETERS:
                answer = "vnd.android.cursor.dir/vnd.gmail.google.mail.app.images.cache.image_parameters";
                break;
            case URI_PATTERN_IMAGE_PARAMETERS_ID:
                answer = "vnd.android.cursor.item/vnd.gmail.google.mail.app.images.cache.image_parameters";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return answer;
    }

    /**
     * The last path segment is used as the row _id.
     */
    String getImageId(Uri uri) {
        return uri.getLastPathSegment();
    }

}
