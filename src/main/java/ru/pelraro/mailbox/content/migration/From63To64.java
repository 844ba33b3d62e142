/*
 * Adds a nullable BIGINT close_timestamp column to advertising_banners, then sets allowed_folders
 * to ALL in advertising_settings. migrate runs the two steps in that order.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From63To64", logLevel = Level.D)
public class From63To64 extends MigrationWithContext implements Migration {

    protected From63To64(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        addNewColumn(db);
        changeValue(db);
    }

    private void addNewColumn(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE 'advertising_banners' add column close_timestamp BIGINT;");
    }

    private void changeValue(SQLiteDatabase db) throws SQLException {
        // There is no WHERE clause, so every row is updated; an empty table is left as it is.
        db.execSQL("UPDATE 'advertising_settings' SET 'allowed_folders' = 'ALL';");
    }
}
