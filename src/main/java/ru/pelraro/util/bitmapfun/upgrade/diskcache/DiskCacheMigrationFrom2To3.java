/*
 * Drops every row of image_parameters, adds the is_local_avatar integer column, then asks the
 * image loader to reset its cache.
 */
package ru.pelraro.util.bitmapfun.upgrade.diskcache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.mailbox.content.migration.MigrationWithContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DiskCacheMigrationFrom2To3")
class DiskCacheMigrationFrom2To3 extends MigrationWithContext implements Migration {

    protected DiskCacheMigrationFrom2To3(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase database) {
        // Deleting before the ALTER leaves the table empty, so no existing row needs a value for
        // the new column.
        database.execSQL("DELETE FROM 'image_parameters';");
        database.execSQL("ALTER TABLE 'image_parameters' add column `is_local_avatar` INTEGER;");
        ((MailApplication) getContext().getApplicationContext()).getImageLoader().resetCache();
    }

}
