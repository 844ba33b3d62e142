/*
 * ORMLite open helper that builds each DAO once and then serves it from a concurrent per-class
 * cache. Entity classes listed in the creator map get their DAO from their BaseDaoCreator on this
 * helper's connection source. Any other class falls back to the default ORMLite lookup.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mailbox.content.impl.BaseDaoCreator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D)
public abstract class CachedDaoSqliteOpenHelper extends OrmLiteSqliteOpenHelper {

    private final ConcurrentHashMap<Class, Dao> mDaoCache = new ConcurrentHashMap<>();
    /**
     * Creators for entity classes whose DAOs are built here rather than by ORMLite. The anonymous
     * subclass fills the map in its instance initializer.
     */
    private final Map<Class, BaseDaoCreator<?,?>> mUpdatableDaoList = new ConcurrentHashMap<Class, BaseDaoCreator<?,?>>() {
        {
            put(MailboxProfile.class, new BaseDaoCreator<MailboxProfile, String>(MailboxProfile.class));
            put(MailBoxFolder.class, new BaseDaoCreator<MailBoxFolder, Long>(MailBoxFolder.class));
            put(MailMessage.class, new BaseDaoCreator<MailMessage, String>(MailMessage.class));
            put(MailMessageContent.class, new BaseDaoCreator<MailMessageContent, String>(MailMessageContent.class));
            put(MailThreadRepresentation.class,
                    new BaseDaoCreator.MailThreadRepresentationDaoCreator(MailThreadRepresentation.class));
            put(ConfigurationContent.class, new BaseDaoCreator<ConfigurationContent, Long>(ConfigurationContent.class));
            put(MailThread.class, new BaseDaoCreator.MailThreadDaoCreator(MailThread.class));
        }
    };

    public CachedDaoSqliteOpenHelper(Context context, String databaseName,
                                     SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        Dao dao = mDaoCache.get(clazz);
        if (dao == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
            }

            // Two threads that miss at the same time may both create a DAO, but putIfAbsent keeps
            // the first, and the re-read makes every caller return that one instance.
            mDaoCache.putIfAbsent(clazz, createDao(clazz));
            dao = mDaoCache.get(clazz);
        }
        return (D) dao;
    }

    <T> Dao createDao(Class<T> clazz) throws SQLException {
        return mUpdatableDaoList.containsKey(clazz)
                ? mUpdatableDaoList.get(clazz).createDao(getConnectionSource())
                : super.getDao(clazz);
    }

    /**
     * Package-level access to the live creator map. Changes affect later createDao calls but not
     * DAOs already cached.
     */
    Map<Class, BaseDaoCreator<?,?>> getUpdatableDaoList() {
        return mUpdatableDaoList;
    }
}
