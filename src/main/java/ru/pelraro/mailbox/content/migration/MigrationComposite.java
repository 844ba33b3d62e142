package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the steps of an upgrade path one after another; the first failing step stops it.
 */
public class MigrationComposite implements Migration {

    private final List<Migration> mMigrations;

    /**
     * @throws IllegalArgumentException when there is no path (null)
     */
    public MigrationComposite(List<Migration> migrations) {
        if (migrations == null) {
            throw new IllegalArgumentException("no upgrade path");
        }
        mMigrations = new ArrayList<Migration>(migrations);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        for (Migration migration : mMigrations) {
            migration.migrate(db);
        }
    }

    public List<Migration> getMigrations() {
        return mMigrations;
    }
}
