package ru.pelraro.mailbox.content.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The upgrade path the database helper runs: the chain of single steps, a shortcut edge taken
 * over the run of steps it spans, the steps run in order, and no path backwards.
 */
public class GraphMigrationFactoryTest {

    private final List<String> mRun = new ArrayList<String>();

    private class Step implements Migration {
        private final String mName;

        Step(String name) {
            mName = name;
        }

        @Override
        public void migrate(SQLiteDatabase db) {
            mRun.add(mName);
        }
    }

    private final GraphMigrationFactory mFactory = new GraphMigrationFactory(null) {
        @Override
        protected void collectMigrations(MigrationsCollector collector) {
            collector.addSequenceStartingAt(1, new Step("1-2"), new Step("2-3"), new Step("3-4"), new Step("4-5"), new Step("5-6"));
            collector.add(new Step("2-5"), 2, 5);
        }
    };

    @Test
    public void upgradeTakesTheShortcutAndRunsStepsInOrder() throws Exception {
        mFactory.createMigration(1, 6).migrate(null);
        assertEquals(Arrays.asList("1-2", "2-5", "5-6"), mRun);

        mRun.clear();
        mFactory.createMigration(3, 6).migrate(null);
        assertEquals(Arrays.asList("3-4", "4-5", "5-6"), mRun);

        mRun.clear();
        mFactory.createMigration(4, 4).migrate(null);
        assertEquals(new ArrayList<String>(), mRun);
    }

    @Test
    public void noPathDowngradeIsRefused() {
        try {
            mFactory.createMigration(6, 1);
            fail();
        } catch (IllegalArgumentException expected) {
            // the helper rebuilds the schema instead
        }
    }
}
