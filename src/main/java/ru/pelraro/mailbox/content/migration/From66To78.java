/*
 * Moves the database from version 66 straight to version 78 in a single migration, which the
 * mailbox factory registers as a shortcut edge next to the single-version steps. It runs a fixed
 * list of SQL statements in order on the given database. These add thread support (a
 * mail_thread_id column, two thread tables, and thread counters and timestamps on folder and
 * notification), a configuration table, attachment and advertising columns, and notification
 * thread flags. It then rewrites the push_sound preference in upper case. The configuration table
 * statement matches From67To68, and the preference step matches From76To77, so both results are
 * reached on this route too.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import gmail.google.mail.app.R;

import java.sql.SQLException;

import ru.pelraro.Distributors;

public class From66To78 extends MigrationWithContext implements Migration {

    protected From66To78(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE mail_message ADD COLUMN mail_thread_id VARCHAR;");
        db.execSQL("CREATE TABLE `mail_thread` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `account` VARCHAR , `_id` VARCHAR , `mail_thread_last_modified` BIGINT , `length` INTEGER , `priority` VARCHAR , UNIQUE (`account`,`_id`) )");
        db.execSQL("CREATE TABLE `mail_thread_representation` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT , `blind_copy` VARCHAR , `copy` VARCHAR , `date` VARCHAR , `length_flagged` INTEGER , `folder_id` BIGINT , `from` VARCHAR , `has_attach` SMALLINT , `is_forward` SMALLINT , `is_reply` SMALLINT , `last` VARCHAR , `changes` INTEGER , `changes_payload` BLOB , `mail_thread` INTEGER , `messages_count` INTEGER , `snippet` VARCHAR , `subject` VARCHAR , `to` VARCHAR , `length_unread` INTEGER , UNIQUE (`folder_id`,`mail_thread`) )");
        db.execSQL(new StringBuilder("create table ").append("configuration").append("(")
                .append("start_show_threads_question_counter").append(" INTEGER").append(")").toString());

        db.execSQL("ALTER TABLE mais_attachments ADD COLUMN original_body_len BIGINT;");
        db.execSQL("ALTER TABLE advertising_content add column content_type VARCHAR default 'THREADS_ADS' ;");
        // The default is built into the SQL text when the migration runs, from the distributor
        // valid at that moment, so every existing banner row receives that one placement id.
        db.execSQL("ALTER TABLE advertising_banners add column placement_id VARCHAR default '" + Distributors.getValidDistributor(getContext()).getPlacementId(getContext()) + "';");

        db.execSQL("ALTER TABLE 'folder' ADD COLUMN threads_count INTEGER");
        db.execSQL("ALTER TABLE 'folder' ADD COLUMN unread_threads_count INTEGER");

        db.execSQL("ALTER TABLE notification ADD COLUMN thread_id VARCHAR;");

        db.execSQL("ALTER TABLE folder ADD COLUMN messages_last_modified INTEGER;");
        // A column added by ALTER holds NULL in existing rows; this update gives every existing
        // folder the value 1 instead.
        db.execSQL("UPDATE folder SET messages_last_modified = 1;");

        db.execSQL("ALTER TABLE folder ADD COLUMN threads_last_modified INTEGER;");
        // Same treatment as messages_last_modified: every existing folder starts at 1 rather than
        // NULL.
        db.execSQL("UPDATE folder SET threads_last_modified = 1;");

        db.execSQL("ALTER TABLE 'advertising_banners' ADD COLUMN google_content_bg_color  BIGINT default '0' ;");
        db.execSQL("ALTER TABLE 'advertising_banners' ADD COLUMN google_stroke_color  BIGINT default '0' ;");
        db.execSQL("ALTER TABLE notification ADD COLUMN thread_has_multiple_messages INTEGER;");

        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String id = defaultSharedPreferences.getString("push_sound", getContext().getString(R.string.prefs_push_sound_default));
        // The guard keeps toUpperCase from being called on a null value.
        if (id != null) {
            id = id.toUpperCase();
        }
        // The value is written back even when it did not change; apply() stores it asynchronously,
        // so it may not be on disk when migrate returns.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("push_sound", id).apply();
    }
}
