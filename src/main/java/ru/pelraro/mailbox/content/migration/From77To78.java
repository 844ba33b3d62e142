package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * Upgrade step 77 to 78: whether a new-mail notification stands for a thread of several
 * messages.
 */
public class From77To78 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        SchemaAlignmentMigration.addColumn(db, "notification", "thread_has_multiple_messages", "INTEGER");
    }
}
