package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * Upgrade step 72 to 73: the thread of a new-mail notification.
 */
public class From72To73 extends MigrationWithContext implements Migration {

    public From72To73(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        SchemaAlignmentMigration.addColumn(db, "notification", "thread_id", "VARCHAR");
    }
}
