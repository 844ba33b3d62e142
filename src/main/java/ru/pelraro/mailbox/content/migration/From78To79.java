/*
 * Renames the prefetched attachment files on disk so that their names carry a sanitized file name;
 * the schema is left unchanged. Each of three attachment tables is described by an
 * AttachMigrationContext (table name, attachment name column, message foreign key column) and
 * wrapped in a bridge subclass that knows how to hash one of its rows. For every row, the code
 * computes that hash and looks up the owning message's _id, account and sender in
 * mail_message_content. It then asks AttachmentHelper for the prefetch directory and renames
 * "<hash><name>" to "<hash><sanitized name>". The database is only read.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.io.File;
import java.sql.SQLException;

import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.util.FileNameUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From78To79")
public class From78To79 extends MigrationWithContext implements Migration {
    protected From78To79(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // The three tables are handled one after another; none of the steps depends on another's
        // result.
        migrateMailAttachments(db);
        migrateAttachLinks(db);
        migrateCloudAttaches(db);
    }

    private void migrateMailAttachments(SQLiteDatabase db) {
        MailAttachMigration mailAttachMigration =
                new MailAttachMigration(createMailAttachMigrationContext());
        migrateAttachmentInternal(mailAttachMigration, db);
    }

    private void migrateAttachLinks(SQLiteDatabase db) {
        AttachLinkMigration mailAttachMigration =
                new AttachLinkMigration(createAttachLinkNigrationContext());
        migrateAttachmentInternal(mailAttachMigration, db);
    }

    private void migrateCloudAttaches(SQLiteDatabase db) {
        CloudAttachMigration mailAttachMigration =
                new CloudAttachMigration(createCloudAttachMigrationContext());
        migrateAttachmentInternal(mailAttachMigration, db);
    }

    /**
     * Reads every column of every row because the hash needs several fields. The finally block
     * closes the cursor even when handling a row throws.
     */
    private void migrateAttachmentInternal(AttachMigrationBridgeBase migration, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(new StringBuilder("SELECT * FROM ")
                    .append(migration.getTable()).append(" ; ").toString(), null);
            // moveToFirst returns false on an empty table, so nothing is renamed for it.
            if (cursor.moveToFirst()) {
                do {
                    updatePrefetchedAttach(migration, db, cursor);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Cloud attachments keep their name in file_name and point to the message through
     * messageContent.
     */
    private AttachMigrationContext createCloudAttachMigrationContext() {
        return new AttachMigrationContext.Builder()
                .fromTable("mails_cloud_attachments")
                .withAttachNameColumn("file_name")
                .withMsgForeignKeyColumn("messageContent")
                .build();
    }

    private AttachMigrationContext createAttachLinkNigrationContext() {
        return new AttachMigrationContext.Builder()
                .fromTable("mais_attachlinks")
                .withAttachNameColumn("name")
                .withMsgForeignKeyColumn("messageContent_id")
                .build();
    }

    private AttachMigrationContext createMailAttachMigrationContext() {
        return new AttachMigrationContext.Builder()
                .fromTable("mais_attachments")
                .withAttachNameColumn("name")
                .withMsgForeignKeyColumn("mMessageContent_id")
                .build();
    }

    /**
     * Gathers everything the rename needs from one attachment row plus its message row, then hands
     * it to updatePrefetchedAttachInternal.
     */
    void updatePrefetchedAttach(AttachMigrationBridgeBase migrationBridge, SQLiteDatabase db, Cursor cursor) {
        int attachHashcode = migrationBridge.calcAttachHashcode(cursor);
        String filename = migrationBridge.getFilename(cursor);
        Pair<String, Pair<String, String>> msgFileds =
                migrationBridge.getMsgFields(db, migrationBridge.getMsgContentId(cursor));
        // When no message row matches, getMsgFields returns three nulls, and they reach the
        // directory lookup unchanged.
        updatePrefetchedAttachInternal(attachHashcode,
                filename,
                msgFileds.first,
                msgFileds.second.first,
                msgFileds.second.second);

    }

    /**
     * The prefetched file is named by the hash followed directly by the raw name. For example,
     * hash 12345 and name "a b.pdf" give "12345a b.pdf", which is renamed to "12345" plus the
     * sanitized name. A null directory or an absent file means this row is skipped.
     */
    void updatePrefetchedAttachInternal(int hashcode, String oldName, String msgId, String account, String from) {
        final String attachDir = AttachmentHelper.getPrefetchAttachDir(getContext(), account, from, msgId);
        if (attachDir != null) {
            File oldAttachFile = new File(attachDir, new StringBuilder()
                    .append(hashcode).append(oldName).toString());
            if (oldAttachFile.exists()) {
                // The result of renameTo is not checked, so a failed rename leaves the old file as
                // it was and the loop goes on.
                oldAttachFile.renameTo(new File(attachDir, new StringBuilder()
                        .append(hashcode)
                        .append(FileNameUtils.sanitizeFileName(oldName)).toString()));
            }
        }
    }


    /**
     * Hashes a cloud attachment row over file_name, content_type, size and download_link. This
     * value must equal the prefix of the existing file name, or exists() fails and the file is
     * left alone.
     */
    private static class CloudAttachMigration extends AttachMigrationBridgeBase {

        private CloudAttachMigration(AttachMigrationContext migrationContext) {
            super(migrationContext);
        }

        @Override
        int calcAttachHashcode(Cursor cursor) {
            return calcCloudAttachesHashCode(cursor);
        }

        private int calcCloudAttachesHashCode(Cursor cursor) {
            String fileName = getString(cursor, "file_name");
            int hashCode = (fileName != null ? fileName.hashCode() : 0);
            String contentType = getString(cursor, "content_type");
            // Each step is h = 31 * h + field hash, with a null field counting as 0. For example,
            // a file_name hash of 7 and a null content_type give 217 after this line.
            hashCode = 31 * hashCode + (contentType != null ? contentType.hashCode() : 0);
            // getLong returns a primitive, so boxing it into size never yields null here;
            // Long.hashCode folds the two 32-bit halves with XOR.
            Long size = getLong(cursor, "size");
            hashCode = 31 * hashCode + (size != null ? size.hashCode() : 0);
            String downloadLink = getString(cursor, "download_link");
            hashCode = 31 * hashCode + (downloadLink != null ? downloadLink.hashCode() : 0);
            return hashCode;
        }


    }

    /**
     * Uses the same four-field formula as the cloud variant, but reads the attachment name from
     * the name column instead of file_name.
     */
    private static class AttachLinkMigration extends AttachMigrationBridgeBase {
        private AttachLinkMigration(AttachMigrationContext context) {
            super(context);
        }

        @Override
        int calcAttachHashcode(Cursor cursor) {
            return calcAttachLinksHashCode(cursor);
        }

        private int calcAttachLinksHashCode(Cursor cursor) {
            String name = getString(cursor, "name");
            int hashCode = (name != null ? name.hashCode() : 0);
            String contentType = getString(cursor, "content_type");
            hashCode = 31 * hashCode + (contentType != null ? contentType.hashCode() : 0);
            Long size = getLong(cursor, "size");
            hashCode = 31 * hashCode + (size != null ? size.hashCode() : 0);
            String downloadLink = getString(cursor, "download_link");
            hashCode = 31 * hashCode + (downloadLink != null ? downloadLink.hashCode() : 0);
            return hashCode;
        }
    }

    private static class MailAttachMigration extends AttachMigrationBridgeBase {
        private MailAttachMigration(AttachMigrationContext context) {
            super(context);
        }

        @Override
        int calcAttachHashcode(Cursor cursor) {
            return calcMailAttachHashCode(cursor);
        }

        /**
         * Combines eight fields in a fixed order, and that order is part of the result. Unlike the
         * other variants, it reads size as a string. original_body_len is one of the columns added
         * by From66To78.
         */
        public int calcMailAttachHashCode(Cursor cursor) {
            String id = getString(cursor, "_id");
            int hashCode = (id != null ? id.hashCode() : 0);
            String account = getString(cursor, "account");
            hashCode = 31 * hashCode + (account != null ? account.hashCode() : 0);
            String name = getString(cursor, "name");
            hashCode = 31 * hashCode + (name != null ? name.hashCode() : 0);
            String size = getString(cursor, "size");
            hashCode = 31 * hashCode + (size != null ? size.hashCode() : 0);
            String urlName = getString(cursor, "url_name");
            hashCode = 31 * hashCode + (urlName != null ? urlName.hashCode() : 0);
            String contentType = getString(cursor, "content_type");
            hashCode = 31 * hashCode + (contentType != null ? contentType.hashCode() : 0);
            String host = getString(cursor, "host");
            hashCode = 31 * hashCode + (host != null ? host.hashCode() : 0);
            long bodyLength = getLong(cursor, "original_body_len");
            // This folds the 64-bit length into an int the same way Long.hashCode does: the upper
            // 32 bits are XORed into the lower 32 bits.
            hashCode = 31 * hashCode + (int) (bodyLength ^ (bodyLength >>> 32));
            return hashCode;
        }
    }

    /**
     * Holds a table description and supplies the cursor helpers. Subclasses only decide how a row
     * is hashed. Cursor.getColumnIndex returns -1 for a column the cursor does not have.
     */
    static abstract class AttachMigrationBridgeBase {
        private final AttachMigrationContext mMigrationContext;

        AttachMigrationBridgeBase(AttachMigrationContext migrationContext) {
            mMigrationContext = migrationContext;
        }

        protected static int getInt(Cursor c, String column) {
            return c.getInt(c.getColumnIndex(column));
        }

        protected static long getLong(Cursor c, String column) {
            return c.getLong(c.getColumnIndex(column));
        }

        /**
         * Only a stored 1 counts as true; any other integer gives false.
         */
        protected static boolean getBool(Cursor c, String column) {
            return getInt(c, column) == 1;
        }

        protected static String getString(Cursor c, String column) {
            return c.getString(c.getColumnIndex(column));
        }

        String getFilename(Cursor cursor) {
            return getString(cursor, mMigrationContext.getAttachNameColumn());
        }

        abstract int calcAttachHashcode(Cursor cursor);

        String getTable() {
            return mMigrationContext.getMigrationTable();
        }

        long getMsgContentId(Cursor cursor) {
            return getLong(cursor, mMigrationContext.getMsgForeignKeyColumn());
        }

        /**
         * Looks up the message by its id column and returns (_id, (account, from)). If no row
         * matches, all three parts stay null; if several rows match, only the first is used.
         */
        Pair<String, Pair<String, String>> getMsgFields(SQLiteDatabase db, long id) {
            Cursor cMsgFields = null;
            String account = null;
            String from = null;
            String mailMessageId = null;
            try {
                cMsgFields = db.query("mail_message_content",
                        new String[]{"_id",
                                "account",
                                "`from`"},
                        "id = ?",
                        new String[]{String.valueOf(id)},
                        null,
                        null,
                        null);
                if (cMsgFields.moveToFirst()) {
                    account = getString(cMsgFields, "account");
                    // The query has to quote `from` because FROM is an SQL keyword, but SQLite
                    // reports the result column as plain from, so the lookup uses the unquoted
                    // name.
                    from = getString(cMsgFields, "from");
                    mailMessageId = getString(cMsgFields, "_id");
                }
            } finally {
                if (cMsgFields != null) {
                    cMsgFields.close();
                }
            }
            return new Pair<>(mailMessageId, new Pair<>(account, from));
        }
    }

    /**
     * An immutable description of one attachment table, built only through Builder.
     */
    static class AttachMigrationContext {
        private final String migrationTable;
        private final String attachNameColumn;
        private final String msgContentForeignKeyColumn;

        private AttachMigrationContext(String table,
                                       String nameColumn,
                                       String msgForeignKey) {
            migrationTable = table;
            attachNameColumn = nameColumn;
            msgContentForeignKeyColumn = msgForeignKey;
        }

        public String getMigrationTable() {
            return migrationTable;
        }

        public String getAttachNameColumn() {
            return attachNameColumn;
        }

        public String getMsgForeignKeyColumn() {
            return msgContentForeignKeyColumn;
        }

        /**
         * Any setter that is not called leaves its field null in the built context.
         */
        static class Builder {
            private String migrationTable;
            private String attachNameColumn;
            private String msgContentForeignKeyColumn;

            Builder fromTable(String table) {
                migrationTable = table;
                return this;
            }

            Builder withAttachNameColumn(String nameColumn) {
                attachNameColumn = nameColumn;
                return this;
            }

            Builder withMsgForeignKeyColumn(String foreignKey) {
                msgContentForeignKeyColumn = foreignKey;
                return this;
            }

            AttachMigrationContext build() {
                return new AttachMigrationContext(migrationTable,
                        attachNameColumn,
                        msgContentForeignKeyColumn);
            }
        }
    }
}
