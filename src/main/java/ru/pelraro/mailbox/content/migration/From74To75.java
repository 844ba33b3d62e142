package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * Upgrade step 74 to 75: the last-modified mark of a folder's threads; existing folders start
 * at 1.
 */
public class From74To75 extends MigrationWithContext implements Migration {

    public From74To75(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        if (!SchemaAlignmentMigration.readColumns(db, "folder").contains("threads_last_modified")) {
            SchemaAlignmentMigration.addColumn(db, "folder", "threads_last_modified", "INTEGER");
            db.execSQL("UPDATE folder SET threads_last_modified = ?", new Object[]{1});
        }
    }
}
