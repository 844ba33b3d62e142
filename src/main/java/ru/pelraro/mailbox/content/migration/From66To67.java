package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * Upgrade step 66 to 67: threads. Adds mail_message.mail_thread_id and creates the mail_thread
 * and mail_thread_representation tables, as the 66 to 78 shortcut does first.
 */
public class From66To67 extends MigrationWithContext implements Migration {

    public From66To67(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        SchemaAlignmentMigration.addColumn(db, "mail_message", "mail_thread_id", "VARCHAR");
        db.execSQL("CREATE TABLE IF NOT EXISTS `mail_thread` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `account` VARCHAR , `_id` VARCHAR , `mail_thread_last_modified` BIGINT , `length` INTEGER , `priority` VARCHAR , UNIQUE (`account`,`_id`) )");
        db.execSQL("CREATE TABLE IF NOT EXISTS `mail_thread_representation` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT , `blind_copy` VARCHAR , `copy` VARCHAR , `date` VARCHAR , `length_flagged` INTEGER , `folder_id` BIGINT , `from` VARCHAR , `has_attach` SMALLINT , `is_forward` SMALLINT , `is_reply` SMALLINT , `last` VARCHAR , `changes` INTEGER , `changes_payload` BLOB , `mail_thread` INTEGER , `messages_count` INTEGER , `snippet` VARCHAR , `subject` VARCHAR , `to` VARCHAR , `length_unread` INTEGER , UNIQUE (`folder_id`,`mail_thread`) )");
    }
}
