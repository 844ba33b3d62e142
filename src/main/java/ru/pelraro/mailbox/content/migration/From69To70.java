package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * Upgrade step 69 to 70: the content type of an advertising content row; the rows there are
 * the ads of the thread list.
 */
public class From69To70 extends MigrationWithContext implements Migration {

    public From69To70(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        SchemaAlignmentMigration.addColumn(db, "advertising_content", "content_type", "VARCHAR default 'THREADS_ADS'");
    }
}
