package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * Upgrade step 71 to 72: the thread counters of a folder.
 */
public class From71To72 extends MigrationWithContext implements Migration {

    public From71To72(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        SchemaAlignmentMigration.addColumn(db, "folder", "threads_count", "INTEGER");
        SchemaAlignmentMigration.addColumn(db, "folder", "unread_threads_count", "INTEGER");
    }
}
