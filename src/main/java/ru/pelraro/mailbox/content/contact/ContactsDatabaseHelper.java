package ru.pelraro.mailbox.content.contact;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.pelraro.mailbox.content.contact.migration.ContactsMigrationFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The database of the contacts store: the contacts of each account and their phone numbers.
 * Upgrades run the steps of {@link ContactsMigrationFactory}; when they fail, the tables are
 * created anew (the contacts come again with the next address book sync).
 */
@LogConfig(logLevel = Level.D, logTag = "ContactsDatabaseHelper")
public class ContactsDatabaseHelper extends SQLiteOpenHelper {

    private static final Log LOG = Log.getLog(ContactsDatabaseHelper.class);

    static final String DB_NAME = "contacts_db";
    static final int DB_VERSION = 5;

    private final Context mContext;

    public ContactsDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `contact` (`account` VARCHAR , `_data` VARCHAR , `email` VARCHAR , "
                + "`email_words` VARCHAR , `display_name` VARCHAR , `lastname` VARCHAR , `name` VARCHAR , "
                + "`name_words` VARCHAR , `_id` INTEGER PRIMARY KEY AUTOINCREMENT , `priority` INTEGER , "
                + "UNIQUE (`account`,`email`) );");
        db.execSQL("CREATE TABLE IF NOT EXISTS `contact_phone` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT , "
                + "`contact` BIGINT , `type` INTEGER , `phone_number` VARCHAR );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            new ContactsMigrationFactory(mContext).createMigration(oldVersion, newVersion).migrate(db);
        } catch (Exception e) {
            LOG.e("contacts upgrade " + oldVersion + " -> " + newVersion + " failed, recreating", e);
            recreate(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreate(db);
    }

    private void recreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `contact_phone`");
        db.execSQL("DROP TABLE IF EXISTS `contact`");
        onCreate(db);
    }
}
