/*
 * Adds an etag text column and a max_age integer column to image_parameters. Existing rows get
 * null in both. It needs no context, so the factory constructs it without one.
 */
package ru.pelraro.util.bitmapfun.upgrade.diskcache;

import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DiskCacheMigrationFrom3To4")
class DiskCacheMigrationFrom3To4 implements Migration {

    @Override
    public void migrate(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE image_parameters ADD COLUMN etag VARCHAR;");
        database.execSQL("ALTER TABLE image_parameters ADD COLUMN max_age INTEGER;");
    }
}
