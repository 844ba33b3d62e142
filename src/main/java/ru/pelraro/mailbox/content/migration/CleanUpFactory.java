package ru.pelraro.mailbox.content.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Chooses what to clear before upgrading a database: a database older than the first version
 * with an upgrade path (27) cannot be migrated, so all its tables are dropped; a newer one is left
 * as it is.
 */
public class CleanUpFactory {

    static final int FIRST_MIGRATABLE_VERSION = 27;

    public interface Cleaner {
        void cleanUp(SQLiteDatabase database) throws SQLException;
    }

    public Cleaner getCleaner(int oldVersion) {
        if (oldVersion < FIRST_MIGRATABLE_VERSION) {
            return new DropTablesCleaner();
        }
        return new Cleaner() {
            @Override
            public void cleanUp(SQLiteDatabase database) {
            }
        };
    }

    static class DropTablesCleaner implements Cleaner {
        @Override
        public void cleanUp(SQLiteDatabase database) throws SQLException {
            List<String> tables = new ArrayList<String>();
            Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ?",
                    new String[]{"table", "sqlite_%"});
            try {
                while (cursor.moveToNext()) {
                    tables.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
            for (String table : tables) {
                if (!"android_metadata".equals(table)) {
                    database.execSQL("DROP TABLE IF EXISTS `" + table + "`");
                }
            }
        }
    }
}
