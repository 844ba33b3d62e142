package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * Upgrade step 68 to 69: the original body length of an attachment.
 */
public class From68To69 extends MigrationWithContext implements Migration {

    public From68To69(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        SchemaAlignmentMigration.addColumn(db, "mais_attachments", "original_body_len", "BIGINT");
    }
}
