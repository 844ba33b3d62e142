package ru.pelraro.mailbox.content.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableInfo;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import ru.pelraro.mailbox.content.SqliteHelper;

/**
 * An upgrade step that brings tables in line with the entities of today: a missing table is
 * created, a missing column is added. It changes nothing twice. The steps whose own changes
 * nothing in the app's history records are of this kind; they align every entity table. A step
 * before version 79 leaves out the tables and columns that a later recorded step creates or adds
 * itself (with a plain CREATE TABLE or ADD COLUMN that would fail on a second run).
 */
public class SchemaAlignmentMigration implements Migration {

    /**
     * The last version whose upgrade a recorded step makes with plain CREATE or ALTER.
     */
    static final int LAST_RECORDED_VERSION = 79;

    private static final Set<String> LATER_TABLES = new HashSet<String>(Arrays.asList(
            "mais_attachlinks", "notification", "mail_thread", "mail_thread_representation", "configuration"));

    private static final Set<String> LATER_COLUMNS = new HashSet<String>(Arrays.asList(
            "mail_message.has_content", "mail_message.to_full", "mail_message.snippet", "mail_message.changes",
            "mail_message.mail_thread_id", "mais_attachments.show_thumbnail", "mais_attachments.original_body_len",
            "accounts.type", "filters_table.order_index", "mail_message_content.attachlinks_group_id",
            "mail_message_content.attachlinks_duedate", "folder.last_message_id", "folder.threads_count",
            "folder.unread_threads_count", "folder.messages_last_modified", "folder.threads_last_modified",
            "advertising_banners.close_timestamp", "advertising_banners.placement_id",
            "advertising_banners.google_content_bg_color", "advertising_banners.google_stroke_color",
            "advertising_content.content_type", "notification.thread_id", "notification.thread_has_multiple_messages"));

    private final Collection<Class<?>> mEntities;
    private final boolean mLeaveLaterChanges;

    /**
     * A step that aligns every entity table on the way to the given version.
     */
    public SchemaAlignmentMigration(int toVersion) {
        this(SqliteHelper.getEntities(), toVersion < LAST_RECORDED_VERSION);
    }

    public SchemaAlignmentMigration(Collection<Class<?>> entities, boolean leaveLaterChanges) {
        mEntities = entities;
        mLeaveLaterChanges = leaveLaterChanges;
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        ConnectionSource connectionSource = new AndroidConnectionSource(db);
        for (Class<?> entity : mEntities) {
            align(db, connectionSource, entity);
        }
    }

    private <T> void align(SQLiteDatabase db, ConnectionSource connectionSource, Class<T> entity) throws SQLException {
        String table = DatabaseTableConfig.extractTableName(connectionSource.getDatabaseType(), entity);
        if (mLeaveLaterChanges && LATER_TABLES.contains(table)) {
            return;
        }
        Set<String> columns = readColumns(db, table);
        if (columns.isEmpty()) {
            createTable(db, connectionSource, entity, mLeaveLaterChanges ? laterColumnsOf(table) : new HashSet<String>());
            return;
        }
        TableInfo<T, Object> tableInfo = new TableInfo<T, Object>(connectionSource, null, entity);
        for (FieldType field : tableInfo.getFieldTypes()) {
            String column = field.getColumnName().toLowerCase(Locale.US);
            if (!field.isForeignCollection() && !columns.contains(column)
                    && !(mLeaveLaterChanges && LATER_COLUMNS.contains(table + "." + column))) {
                addColumn(db, table, field.getColumnName(), field.isForeign() ? "BIGINT" : sqlTypeOf(field));
            }
        }
    }

    /**
     * The columns of the table that a recorded step from 63 to 79 adds itself.
     */
    static Set<String> laterColumnsOf(String table) {
        Set<String> result = new HashSet<String>();
        for (String column : LATER_COLUMNS) {
            if (column.startsWith(table + ".")) {
                result.add(column.substring(table.length() + 1));
            }
        }
        return result;
    }

    /**
     * Creates the table of the entity as ORMLite would, leaving out the given columns.
     */
    static <T> void createTable(SQLiteDatabase db, ConnectionSource connectionSource, Class<T> entity,
                                Set<String> leaveOut) throws SQLException {
        for (String statement : TableUtils.getCreateTableStatements(connectionSource, entity)) {
            String sql = statement.replaceFirst("(?i)^CREATE TABLE ", "CREATE TABLE IF NOT EXISTS ");
            for (String column : leaveOut) {
                sql = sql.replaceAll("`" + column + "` [^,`]*, |, `" + column + "` [^,`)]*(?=\\))", "");
            }
            db.execSQL(sql);
        }
    }

    /**
     * The column names of the table, in lower case; empty when there is no such table.
     */
    static Set<String> readColumns(SQLiteDatabase db, String table) {
        Set<String> columns = new HashSet<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(`" + table + "`)", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex).toLowerCase(Locale.US));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }

    /**
     * Adds the column unless the table has it already. A missing table is left alone: the
     * alignment steps after this one create it with all its columns.
     */
    static void addColumn(SQLiteDatabase db, String table, String column, String type) {
        Set<String> columns = readColumns(db, table);
        if (!columns.isEmpty() && !columns.contains(column.toLowerCase(Locale.US))) {
            db.execSQL("ALTER TABLE `" + table + "` ADD COLUMN `" + column + "` " + type);
        }
    }

    private static String sqlTypeOf(FieldType field) {
        switch (field.getSqlType()) {
            case BOOLEAN:
            case BYTE:
            case SHORT:
                return "SMALLINT";
            case INTEGER:
                return "INTEGER";
            case LONG:
                return "BIGINT";
            case FLOAT:
                return "FLOAT";
            case DOUBLE:
                return "DOUBLE PRECISION";
            case BYTE_ARRAY:
            case SERIALIZABLE:
            case BLOB:
                return "BLOB";
            default:
                return "VARCHAR";
        }
    }
}
