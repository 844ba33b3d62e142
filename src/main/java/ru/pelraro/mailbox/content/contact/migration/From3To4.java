/*
 * Adds the contact_phone table for version 4, keyed by an autoincrement _id, with a contact
 * reference, a type code and a phone number.
 */
package ru.pelraro.mailbox.content.contact.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From3To4 Contacts DB")
class From3To4 implements Migration {
    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        updateContactTable(database);
    }

    private void updateContactTable(SQLiteDatabase database) {
        // IF NOT EXISTS lets the statement run without error when the table is already there.
        String[] alterContactTable =
                {
                        "CREATE TABLE IF NOT EXISTS `contact_phone` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT , `contact` BIGINT , `type` INTEGER , `phone_number` VARCHAR );"
                };
        for (String sql : alterContactTable) {
            database.execSQL(sql);
        }
    }
}
