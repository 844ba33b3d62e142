package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * One step of a database schema upgrade.
 */
public interface Migration {

    void migrate(SQLiteDatabase db) throws SQLException;
}
