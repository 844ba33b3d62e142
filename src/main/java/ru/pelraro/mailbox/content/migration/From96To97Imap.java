package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Upgrade step 96 to 97: IMAP accounts. Each account gets a transport type; the accounts there
 * use the HTTP transport.
 */
public class From96To97Imap implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        SchemaAlignmentMigration.addColumn(db, MailboxProfile.TABLE_NAME, MailboxProfile.COL_NAME_TRANSPORT_TYPE,
                "VARCHAR default '" + MailboxProfile.DEFAULT_TRANSPORT_TYPE.name() + "'");
        // An alignment step on the way may have added the column without a value.
        db.execSQL("UPDATE `" + MailboxProfile.TABLE_NAME + "` SET `" + MailboxProfile.COL_NAME_TRANSPORT_TYPE
                + "` = ? WHERE `" + MailboxProfile.COL_NAME_TRANSPORT_TYPE + "` IS NULL",
                new Object[]{MailboxProfile.DEFAULT_TRANSPORT_TYPE.name()});
    }
}
