/*
 * Moves each avatar record's in-memory bitmap from its old _id key to the cache key that
 * AvatarRecord computes. It then deletes the record through the content provider and deletes its
 * files. Records are read through the content resolver rather than the database argument, and the
 * memory cache comes from the application's image loader.
 */
package ru.pelraro.util.bitmapfun.upgrade.diskcache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.LruCache;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.mailbox.content.migration.MigrationWithContext;
import ru.pelraro.util.bitmapfun.upgrade.AvatarRecord;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DiskCacheMigrationFrom4To5")
class DiskCacheMigrationFrom4To5 extends MigrationWithContext implements Migration {

    public DiskCacheMigrationFrom4To5(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase database) {
        final MailApplication application = (MailApplication) getContext().getApplicationContext();
        final LruCache<Object,BitmapDrawable> memoryCache = application.getImageLoader().getCacheManager().getMemoryCache();
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(AvatarRecord.CONTENT_URI, null, null, null, null);
            // The null check in the loop guard means a null cursor simply processes no records.
            while (cursor != null && cursor.moveToNext()) {
                final AvatarRecord avatarRecord = AvatarRecord.fromCursor(cursor, getContext());
                final String oldKey = cursor.getString(cursor.getColumnIndex("_id"));
                // Running put before remove means the bitmap is fetched while it is still stored
                // under the old key.
                memoryCache.put(avatarRecord.getCacheKey(), memoryCache.get(oldKey));
                memoryCache.remove(oldKey);
                // The delete target is the content URI with the old id appended as one path
                // segment, for example CONTENT_URI/oldKey.
                Uri deleteUri = AvatarRecord.CONTENT_URI.buildUpon().appendPath(oldKey).build();
                getContext().getContentResolver().delete(deleteUri, null, null);
                avatarRecord.deleteFiles(getContext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
