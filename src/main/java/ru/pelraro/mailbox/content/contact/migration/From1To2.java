/*
 * Upgrades the contacts database from version 1 to 2 by adding the email_words and name_words
 * columns and then filling them for rows already present. migrate runs both ALTER statements
 * first, because the update pass writes into those columns. It then walks every contact row
 * ordered by _id, derives the word strings through Contact's static helpers and writes them back
 * one row at a time.
 */
package ru.pelraro.mailbox.content.contact.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From1To2 Contacts DB")
class From1To2 implements Migration {

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        // The two ALTER statements run in array order, and each must succeed before the backfill
        // below can store values.
        String[] addWordsColumns = {
                "ALTER TABLE contact ADD COLUMN email_words STRING;",
                "ALTER TABLE contact ADD COLUMN name_words STRING;"};
        for (String stringSqlCmd : addWordsColumns) {
            database.execSQL(stringSqlCmd);
        }

        setEmailAndNameWords(database);
    }

    private void setEmailAndNameWords(SQLiteDatabase database) {

        Cursor cursor = null;
        try {
            // Null projection and selection return every column of every row in the contact table.
            cursor = database.query("contact",
                    null, null, null, null, null, "_id");

            // On an empty table moveToFirst returns false, so no update runs, and the finally
            // block still closes the cursor.
            if (cursor.moveToFirst()) {
                do {
                    long contactId = cursor
                            .getLong(cursor.getColumnIndex("_id"));
                    String mail = cursor
                            .getString(cursor.getColumnIndex("email"));
                    String name = cursor
                            .getString(cursor.getColumnIndex("email"));
                    String emailWords = Contact.getEmailWords(mail);
                    String nameWords = Contact.getNameWords(name);

                    // Each row is written back separately, so the number of UPDATE statements
                    // equals the number of contacts.
                    updateContactFilteringWords(database, contactId, emailWords, nameWords);

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void updateContactFilteringWords(SQLiteDatabase database, long contactId, String emailWords, String nameWords) {

        ContentValues filterContentValues = new ContentValues();
        filterContentValues.put("email_words", emailWords);
        filterContentValues.put("name_words", nameWords);

        // The where clause limits each update to the single row whose _id was read from the
        // cursor.
        database.update("contact", filterContentValues,
                "_id" + "=" + "'" + contactId + "'", null);
    }
}
