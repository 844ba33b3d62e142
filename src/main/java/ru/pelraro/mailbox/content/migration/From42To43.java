package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * Upgrade step 42 to 43: rebuilds mail_message_content with the schema of version 43, carrying
 * the rows over, as the 41 to 43 shortcut does at its end (the 41 to 42 step makes the rest of
 * that shortcut's changes).
 */
public class From42To43 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("DROP TABLE IF EXISTS `mail_message_content_new`");
        db.execSQL("CREATE TABLE `mail_message_content_new` " +
                "(`to_list` VARCHAR , `copy` VARCHAR , `to` VARCHAR , " +
                "`from` VARCHAR , `from_full` VARCHAR , `subject_re` VARCHAR , " +
                "`subject_fwd` VARCHAR , `subject` VARCHAR , `let_body_html` VARCHAR , " +
                "`let_body_plain` VARCHAR , `_id` VARCHAR , `reply_to` VARCHAR , " +
                "`next_id` VARCHAR , `prev_id` VARCHAR , " +
                "`quote_string` VARCHAR , `resent_comment` VARCHAR , `resent_date` VARCHAR , " +
                "`resent_from` VARCHAR , `resent_to` VARCHAR , `reply_all_cc` VARCHAR , " +
                "`reply_all_to` VARCHAR , `date_full` BIGINT , `is_replied` SMALLINT , " +
                "`is_forwarded` SMALLINT , `is_flagged` SMALLINT , `is_unreaded` SMALLINT , " +
                "`id` INTEGER , `hasHtml` INTEGER , " +
                "PRIMARY KEY (`id`) );");
        String columns = "to_list, copy, `to`, `from`, from_full, subject_re, subject_fwd, subject, "
                + "let_body_html, let_body_plain, _id, reply_to, next_id, prev_id, quote_string, "
                + "resent_comment, resent_date, resent_from, resent_to, reply_all_cc, reply_all_to, "
                + "date_full, is_replied, is_forwarded, is_flagged, is_unreaded, id, hasHtml";
        db.execSQL("INSERT INTO mail_message_content_new (" + columns + ") SELECT " + columns
                + " FROM mail_message_content;");
        db.execSQL("DROP TABLE mail_message_content;");
        db.execSQL("ALTER TABLE mail_message_content_new RENAME TO mail_message_content;");
    }
}
