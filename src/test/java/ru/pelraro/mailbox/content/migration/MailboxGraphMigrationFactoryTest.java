package ru.pelraro.mailbox.content.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * The mailbox database upgrade as SqliteHelper.onUpgrade runs it: the oldest upgradable version
 * takes both shortcuts, and an account stored before IMAP accounts existed comes out of the
 * upgrade on the HTTP transport, with every table and column of today's entities in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailboxGraphMigrationFactoryTest {

    private final MailboxGraphMigrationFactory mFactory = new MailboxGraphMigrationFactory(RuntimeEnvironment.getApplication());

    @Test
    public void oldestVersionTakesTheShortcuts() {
        List<String> steps = new ArrayList<String>();
        for (Migration migration : ((MigrationComposite) mFactory.createMigration(27, 109)).getMigrations()) {
            steps.add(migration.getClass().getSimpleName());
        }
        assertEquals(70, steps.size());
        assertEquals("From27To28", steps.get(0));
        assertEquals("From41To43", steps.get(14));
        assertEquals("From66To78", steps.get(38));
        assertEquals("From108To109", steps.get(69));
    }

    @Test
    public void accountsOfBeforeImapStayOnHttp() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE `accounts` (`_id` VARCHAR , `type` VARCHAR , `order_number` INTEGER , PRIMARY KEY (`_id`) )");
        db.execSQL("INSERT INTO `accounts` (`_id`, `order_number`) VALUES (?, ?)", new Object[]{"a@host.ru", 0});

        mFactory.createMigration(96, 109).migrate(db);

        Cursor cursor = db.rawQuery("SELECT `transport_type` FROM `accounts` WHERE `_id` = ?", new String[]{"a@host.ru"});
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals(MailboxProfile.TransportType.HTTP.name(), cursor.getString(0));
        } finally {
            cursor.close();
        }
        assertTrue(SchemaAlignmentMigration.readColumns(db, MailboxProfile.TABLE_NAME).contains("settings_synced"));
        assertTrue(!SchemaAlignmentMigration.readColumns(db, "mail_thread_representation").isEmpty());
        db.close();
    }
}
