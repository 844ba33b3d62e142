package ru.pelraro.mailbox.content.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * The mailbox database upgrade as SqliteHelper.onUpgrade runs it: an account stored before IMAP
 * accounts existed comes out of the upgrade on the HTTP transport, with every table and column of today's entities in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailboxGraphMigrationFactoryTest {

    private final MailboxGraphMigrationFactory mFactory = new MailboxGraphMigrationFactory(RuntimeEnvironment.getApplication());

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

    @Test
    public void advertisingTablesOf63LeaveTheLastColumnToTheStepThatAddsIt() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.create(null);

        mFactory.createMigration(62, 64).migrate(db);

        assertTrue(SchemaAlignmentMigration.readColumns(db, "advertising_banners").contains("close_timestamp"));
        db.close();
    }
}
