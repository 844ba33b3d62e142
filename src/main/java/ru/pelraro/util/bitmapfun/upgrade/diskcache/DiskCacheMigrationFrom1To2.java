/*
 * Rekeys the image_parameters table. It reads every row that has both an avatar email and a size,
 * and for each one pairs its current _id with the cache key that AvatarRecord builds from the row.
 * It then rewrites each _id to that key and hands the same pairs to the application's image
 * loader. Finally it makes the loader attach to the context and reload.
 */
package ru.pelraro.util.bitmapfun.upgrade.diskcache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.mailbox.content.migration.MigrationWithContext;
import ru.pelraro.util.bitmapfun.upgrade.AvatarRecord;
import ru.pelraro.util.bitmapfun.upgrade.ImageIdPair;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DiskCacheMigrationFrom1To2")
class DiskCacheMigrationFrom1To2 extends MigrationWithContext implements Migration {

    public DiskCacheMigrationFrom1To2(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase database) {
        // Each pair holds the old _id first and the new cache key second. The cursor is fully read
        // and closed before any UPDATE runs, so the updates never touch rows that are still being
        // iterated.
        List<ImageIdPair<String>> imageIds = new ArrayList<ImageIdPair<String>>();
        Cursor cursor = null;
        try {
            cursor = database.query("image_parameters", null, "avatar_email NOT NULL AND size NOT NULL", null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    final AvatarRecord avatar = AvatarRecord.fromCursor(cursor, getContext());
                    imageIds.add(new ImageIdPair<String>(cursor.getString(cursor.getColumnIndex("_id")), avatar.getCacheKey()));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Renaming has to wait until the read loop has finished. The loader then receives exactly
        // the pairs that were applied to the table.
        renameImageIds(imageIds, database);
        registerImages(imageIds, getContext());
        ((MailApplication) getContext().getApplicationContext()).getImageLoader().attachContext(getContext());
        ((MailApplication) getContext().getApplicationContext()).getImageLoader().reload();
    }

    private void registerImages(List<ImageIdPair<String>> imageIds, Context context) {
        ((MailApplication) context.getApplicationContext()).getImageLoader().addImageIds(imageIds);
    }

    private void renameImageIds(List<ImageIdPair<String>> imageIds, SQLiteDatabase database) {
        for (ImageIdPair<String> idPair : imageIds) {
            // Each pair becomes one UPDATE: the old id goes in WHERE and the new key in SET. With
            // no matching rows the list is empty and no statements run.
            database.execSQL("UPDATE 'image_parameters' SET _id = ? WHERE _id = ?;",
                    new Object[]{idPair.getSecond(), idPair.getFirst()});
        }
    }
}
