package ru.pelraro.mailbox.content.migration;

import android.content.Context;

/**
 * Makes the migration that upgrades a database from one version to another.
 */
public abstract class BaseMigrationFactory {

    private final Context mContext;

    public BaseMigrationFactory(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * @throws IllegalArgumentException when no path of steps leads from the current version to
     *                                  the new one
     */
    public abstract Migration createMigration(int currentVersion, int newVersion) throws IllegalArgumentException;
}
