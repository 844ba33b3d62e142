/*
 * Registers the disk-cache database upgrade steps as one ordered chain whose first step starts at
 * version 1. The base factory receives them in the order given, and only the 3-to-4 step is built
 * without a context.
 */
package ru.pelraro.util.bitmapfun.upgrade.diskcache;

import android.content.Context;

import ru.pelraro.mailbox.content.migration.GraphMigrationFactory;

public class DiskCacheMigrationFactory extends GraphMigrationFactory {

    public DiskCacheMigrationFactory(Context context) {
        super(context);
    }

    @Override
    protected void collectMigrations(MigrationsCollector collector) {
        collector.addSequenceStartingAt(1,
                new DiskCacheMigrationFrom1To2(getContext()),
                new DiskCacheMigrationFrom2To3(getContext()),
                new DiskCacheMigrationFrom3To4(),
                new DiskCacheMigrationFrom4To5(getContext())
        );
    }

}
