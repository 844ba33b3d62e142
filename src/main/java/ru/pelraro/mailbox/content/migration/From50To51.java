/*
 * Adds a changes column to mail_message, moves each account's unread counter from the accounts
 * table into CommonDataManager, then rebuilds accounts without the unread_count column. The order
 * is required: moveCounter must read unread_count before alterTablProfile drops it. The rebuild
 * copies rows into tempTable, drops accounts and renames tempTable, so the table keeps its name
 * with fewer columns.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From50To51", logLevel = Level.D)
public class From50To51 extends MigrationWithContext implements Migration {

    public From50To51(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE 'mail_message' ADD COLUMN 'changes' INTEGER;");

        moveCounter(getContext(), db);
        alterTablProfile(db);
    }

    private void moveCounter(final Context context, final SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            // Rows are read ordered by _id. Each row's _id serves as the login and unread_count as
            // the counter passed to setUnreadCount.
            cursor = database.query("accounts", null, null, null, null, null, "_id");
            // An empty accounts table skips the loop entirely, and no CommonDataManager is
            // obtained.
            if (cursor.moveToFirst()) {
                CommonDataManager commonDataManager = CommonDataManager.from(getContext());
                do {
                    int counter = cursor.getInt(cursor.getColumnIndex("unread_count"));
                    String login = cursor.getString(cursor.getColumnIndex("_id"));
                    commonDataManager.setUnreadCount(context, login, counter);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void alterTablProfile(SQLiteDatabase database) {
        final String createQuery = "CREATE TABLE IF NOT EXISTS `tempTable` (" +
                "`_id` VARCHAR , " +
                "`type` VARCHAR , " +
                "`order_number` INTEGER , " +
                "PRIMARY KEY (`_id`) );";
        // Only _id, type and order_number are copied. _id is now the primary key, so duplicate _id
        // values in the old table would make this insert fail.
        final String insertQuery = "INSERT INTO 'tempTable' ( _id, type, order_number ) SELECT _id, type, order_number FROM 'accounts';";
        final String dropQuery = "DROP TABLE accounts;";
        final String renameQuery = "ALTER TABLE tempTable RENAME TO accounts;";

        database.execSQL(createQuery);
        database.execSQL(insertQuery);
        // Dropping the old table first frees the name accounts for the rename that follows.
        database.execSQL(dropQuery);
        database.execSQL(renameQuery);
    }

}
