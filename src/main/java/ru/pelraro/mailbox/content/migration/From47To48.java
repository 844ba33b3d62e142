/*
 * Adds storage for attachment links. It creates the mais_attachlinks table, adds two VARCHAR
 * columns to mail_message_content for a link group id and a due date, and clears the
 * attach_preview preferences through PreferenceHostProvider. The preferences are cleared before
 * any SQL runs, so they stay cleared even if a later statement throws.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From47To48", logLevel = Level.D)
public class From47To48 extends MigrationWithContext implements Migration {

    public From47To48(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {

        // Each link row points at its message content through messageContent_id; _id is an
        // auto-incremented primary key, and file_id and size are stored as BIGINT.
        final StringBuilder newTable = new StringBuilder().append("create table ").append("mais_attachlinks").append("(")
                .append("content_type").append(" VARCHAR,")
                .append("download_link").append(" VARCHAR,")
                .append("duedate").append(" VARCHAR,")
                .append("file_id").append(" BIGINT,")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("messageContent_id").append(" INTEGER,")
                .append("name").append(" VARCHAR,")
                .append("size").append(" BIGINT,")
                .append("static_file").append(" VARCHAR")
                .append(")");
        final StringBuilder alterTable1 = new StringBuilder().append("ALTER TABLE ").append("mail_message_content").append(" ADD COLUMN ").append("attachlinks_group_id").append(" VARCHAR;");
        final StringBuilder alterTable2 = new StringBuilder().append("ALTER TABLE ").append("mail_message_content").append(" ADD COLUMN ").append("attachlinks_duedate").append(" VARCHAR;");
        PreferenceHostProvider.clearPreferences(getContext(), "attach_preview");

        db.execSQL(newTable.toString());
        // SQLite's ALTER TABLE adds one column per statement, hence two separate statements for
        // the two new columns.
        db.execSQL(alterTable1.toString());
        db.execSQL(alterTable2.toString());
    }
}
