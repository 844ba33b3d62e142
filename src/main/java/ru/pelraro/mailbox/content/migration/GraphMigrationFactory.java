/*
 * Builds a migration between two schema versions from a directed acyclic graph whose nodes are
 * version numbers and whose edges are single migrations. Subclasses register edges in
 * collectMigrations. createMigration fills a new collector on every call, asks the graph for a
 * path from the current version to the new one, and wraps the migrations on that path in a
 * MigrationComposite.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;

import java.util.List;

public abstract class GraphMigrationFactory extends BaseMigrationFactory {
    public GraphMigrationFactory(Context context) {
        super(context);
    }

    @Override
    public Migration createMigration(int currentVersion, int newVersion) throws IllegalArgumentException {
        MigrationsCollector migrationsCollector = new MigrationsCollector();
        collectMigrations(migrationsCollector);
        return new MigrationComposite(migrationsCollector.getMigrationsList(currentVersion, newVersion));
    }

    protected abstract void collectMigrations(MigrationsCollector migrationsCollector);

    public static class MigrationsCollector {
        private final DirectedAcyclicGraph<Integer, Migration> mGraph = new DirectedAcyclicGraph<>();

        public void add(Migration migration, int migrateFrom, int migrateTo) {
            mGraph.addEdge(migrateFrom, migrateTo, migration);
        }

        /**
         * Chains the migrations by position. For example, starting at 27 with three migrations
         * registers 27→28, 28→29 and 29→30.
         */
        public void addSequenceStartingAt(int versionFrom, Migration... migrations) {
            for (Migration migration : migrations) {
                add(migration, versionFrom, versionFrom + 1);
                versionFrom++;
            }
        }

        private List<Migration> getMigrationsList(int currentVersion, int newVersion) {
            return mGraph.findPath(currentVersion, newVersion);
        }
    }
}
