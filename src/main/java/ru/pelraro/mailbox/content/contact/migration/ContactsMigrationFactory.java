package ru.pelraro.mailbox.content.contact.migration;

import android.content.Context;

import ru.pelraro.mailbox.content.migration.GraphMigrationFactory;

/**
 * The upgrade steps of the contacts store, version 1 to 5.
 */
public class ContactsMigrationFactory extends GraphMigrationFactory {

    public ContactsMigrationFactory(Context context) {
        super(context);
    }

    @Override
    protected void collectMigrations(MigrationsCollector collector) {
        collector.addSequenceStartingAt(1,
                new From1To2(),
                new From2To3(),
                new From3To4(),
                new From4To5());
    }
}
