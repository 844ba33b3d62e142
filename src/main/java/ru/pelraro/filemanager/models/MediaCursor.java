/*
 * Wraps a MediaStore Cursor and reads the current row's id, path, modification time and bucket
 * through a per-cursor cache of column indexes. Callers position the row with goToFirst or advance
 * before reading. setCursor and closeCursor clear the cache and close the cursor being dropped, so
 * this object owns every cursor handed to it. The DCIM paths from FileUtils are loaded once per
 * class and used to flag rows stored under them.
 */
package ru.pelraro.filemanager.models;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import ru.filemanager.R;
import ru.pelraro.filemanager.media.FileUtils;

public class MediaCursor {

    /**
     * Computed once when the class loads, so storages mounted later are not included.
     */
    private static String[] excludedDirs = FileUtils.getStorageDirs();
    private final String defaultBucket;
    
    private Cursor cursor;
    private Map<String, Integer> columnIndexCache;
    
    public MediaCursor(Context context, @NonNull Cursor cursor) {
        super();
        
        defaultBucket = context.getString(R.string.default_bucket_name);
        
        this.cursor = cursor;
        columnIndexCache = new HashMap<String, Integer>();
    }
    
    /**
     * Passing the same cursor does nothing. Otherwise the cache is cleared, because its column
     * indexes belong to the old cursor, and the old cursor is closed.
     */
    public void setCursor(@NonNull Cursor cursor) {
        if(this.cursor != cursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            clearCache();
            if(oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    private void clearCache() {
        columnIndexCache.clear();
    }
    
    public String getBucketName() {
        int i = getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        String bucketName = cursor.getString(i);
        // A null or empty bucket name falls back to the localized default bucket name.
        if(TextUtils.isEmpty(bucketName)) {
            bucketName = defaultBucket;
        }
        return bucketName;
    }
    
    public long getDateModified() {
        int i = getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
        return cursor.getLong(i);
    }
    
    public String getDataPath() {
        int i = getColumnIndex(MediaStore.Images.Media.DATA);
        return cursor.getString(i);
    }
    
    public long getId() {
        int i = getColumnIndex(MediaStore.Images.Media._ID);
        return cursor.getLong(i);
    }
    
    public long getBucketId() {
        int i = getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
        return cursor.getLong(i);
    }
    
    public boolean isValid() {
        // A row counts only if it has a path and a non-negative modification time.
        return getDataPath() != null && getDateModified() >= 0L;
    }
    
    public boolean advance() {
        return cursor != null && cursor.moveToNext();
    }
    
    public boolean goToFirst() {
        return cursor != null && cursor.moveToFirst();
    }
    
    public void closeCursor() {
        clearCache();
        if(cursor != null) {
            cursor.close();
        }
    }
    
    public boolean isClosed() {
        return cursor == null || cursor.isClosed();
    }
    
    /**
     * True when the row's path starts with any DCIM path from FileUtils.getStorageDirs.
     */
    public boolean isInExcludedDir() {
        boolean res = false;
        for (String dir : excludedDirs) {
            if (getDataPath().startsWith(dir)) {
                res = true;
                break;
            }
        }
        return res;
    }
    
    /**
     * Caches whatever Cursor.getColumnIndex returns, including -1 for a missing column.
     */
    private int getColumnIndex(String columnName) {
        Integer i = columnIndexCache.get(columnName);
        if(i == null) {
            i = cursor.getColumnIndex(columnName);
            columnIndexCache.put(columnName, i);
        }
        return i;
    }
    
    @Nullable
    public MediaObjectInfo toMediaObjectInfo(boolean isVideo) {
        return isValid()
                ? new MediaObjectInfo(getId(), getDataPath(), getDateModified(), isVideo)
                : null;
    }
}
