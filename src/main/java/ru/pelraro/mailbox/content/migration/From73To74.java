package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * Upgrade step 73 to 74: the last-modified mark of a folder's messages; existing folders start
 * at 1.
 */
public class From73To74 extends MigrationWithContext implements Migration {

    public From73To74(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        if (!SchemaAlignmentMigration.readColumns(db, "folder").contains("messages_last_modified")) {
            SchemaAlignmentMigration.addColumn(db, "folder", "messages_last_modified", "INTEGER");
            db.execSQL("UPDATE folder SET messages_last_modified = ?", new Object[]{1});
        }
    }
}
