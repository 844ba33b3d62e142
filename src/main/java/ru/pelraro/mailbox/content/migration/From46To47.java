/*
 * Rebuilds the accounts table with only four columns: it copies them to a temporary table, drops
 * and recreates accounts, then copies the rows back.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From46To47", logLevel = Level.D)
public class From46To47 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("create temporary table accounts_backup(_id, type, order_number, unread_count);");
        db.execSQL("insert into accounts_backup select _id, type, order_number, unread_count from accounts;");
        db.execSQL("drop table accounts;");

        // The recreated table declares no column types or keys, and any column other than the four
        // listed is gone together with its data.
        db.execSQL("create table accounts(_id, type, order_number, unread_count);");
        db.execSQL("insert into accounts select _id, type, order_number, unread_count from accounts_backup;");
        db.execSQL("drop table accounts_backup;");
    }
}
