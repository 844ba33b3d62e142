package ru.pelraro.mailbox.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The helper of the mail database. A database file that SQLite finds damaged is deleted and
 * created again instead of failing every later request: its content is a cache of the server's.
 */
@LogConfig(logLevel = Level.D, logTag = "SecureOrmLiteSqliteOpenHelper")
public abstract class SecureOrmLiteSqliteOpenHelper extends CachedDaoSqliteOpenHelper {

    private static final Log LOG = Log.getLog(SecureOrmLiteSqliteOpenHelper.class);

    private final Context mHelperContext;
    private final String mDatabaseName;

    public SecureOrmLiteSqliteOpenHelper(Context context, String databaseName,
                                         SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
        mHelperContext = context;
        mDatabaseName = databaseName;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            return super.getWritableDatabase();
        } catch (SQLiteDatabaseCorruptException e) {
            LOG.e("database " + mDatabaseName + " is damaged, creating it again", e);
            mHelperContext.deleteDatabase(mDatabaseName);
            return super.getWritableDatabase();
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        try {
            return super.getReadableDatabase();
        } catch (SQLiteDatabaseCorruptException e) {
            LOG.e("database " + mDatabaseName + " is damaged, creating it again", e);
            mHelperContext.deleteDatabase(mDatabaseName);
            return super.getReadableDatabase();
        }
    }
}
