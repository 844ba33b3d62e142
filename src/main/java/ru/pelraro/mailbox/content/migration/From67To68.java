/*
 * Creates the one-column configuration table that holds start_show_threads_question_counter, as
 * the step from version 67 to 68; the statement fails if the table already exists.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From67To68 extends MigrationWithContext implements Migration {

    protected From67To68(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL(new StringBuilder("create table ").append("configuration").append("(")
                .append("start_show_threads_question_counter").append(" INTEGER").append(")").toString());
    }
}
