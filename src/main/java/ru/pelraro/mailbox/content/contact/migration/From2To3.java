/*
 * Rebuilds the contact table for version 3 so that it has a lastname column and a UNIQUE (account,
 * email) constraint. SQLite cannot add a table constraint with ALTER TABLE. The statements
 * therefore create contact_new, copy every row across, drop the old table and rename the new one
 * into its place, run strictly in array order.
 */
package ru.pelraro.mailbox.content.contact.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From2To3 Contacts DB")
class From2To3 implements Migration {

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        updateContactTable(database);
    }

    private void updateContactTable(SQLiteDatabase database) {
        // The ALTER adding lastname to the old table must run before the INSERT, because the
        // INSERT selects lastname from contact; the copied lastname values are therefore null. Two
        // rows sharing an account and email would break the unique constraint during the copy.
        String[] alterContactTable =
                {
                        "CREATE TABLE IF NOT EXISTS `contact_new` (`account` VARCHAR , `_data` VARCHAR , `email` VARCHAR , `email_words` VARCHAR , `display_name` VARCHAR , `lastname` VARCHAR , `name` VARCHAR , `name_words` VARCHAR , `_id` INTEGER PRIMARY KEY AUTOINCREMENT , `priority` INTEGER , UNIQUE (`account`,`email`) );",
                        "ALTER TABLE 'contact' add column `lastname` VARCHAR;",
                        "INSERT INTO contact_new (_id, account, _data, email, email_words, display_name, lastname, name, name_words, priority) SELECT _id, account, _data, email, email_words, display_name, lastname, name, name_words, priority FROM contact;",
                        "DROP TABLE contact;",
                        "ALTER TABLE contact_new RENAME TO contact;"
                };
        for (String sql : alterContactTable) {
            database.execSQL(sql);
        }
    }
}
