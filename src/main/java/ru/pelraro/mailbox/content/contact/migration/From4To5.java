/*
 * Moves the contacts database to version 5 by deleting every row from contact_phone while keeping
 * the table itself.
 */
package ru.pelraro.mailbox.content.contact.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.migration.Migration;

public class From4To5 implements Migration {
    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        database.execSQL("DELETE FROM 'contact_phone';");
    }
}
