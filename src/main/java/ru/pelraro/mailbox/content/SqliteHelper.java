/*
 * Opens the app's mailbox database under a fixed name and version and manages tables for a fixed,
 * ordered set of entity classes. onCreate creates each entity's table if it is absent. onUpgrade
 * runs a migration built for the old-to-new version pair; if that throws anything, it drops and
 * recreates every table, which loses stored rows. A downgrade always takes the drop-and-recreate
 * path. Bulk operations walk the entity classes through a small per-class callback, and SQL errors
 * are printed per class without stopping the others.
 */
package ru.pelraro.mailbox.content;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.migration.CleanUpFactory;
import ru.pelraro.mailbox.content.migration.MailboxGraphMigrationFactory;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NewMailPush;

@LogConfig(logLevel = Level.D, logTag = "SqliteHelper")
public class SqliteHelper extends SecureOrmLiteSqliteOpenHelper implements Migration {

    static final String DB_NAME = "mailbox_db";
    /**
     * SQLiteOpenHelper compares this with the stored version to choose onCreate, onUpgrade or
     * onDowngrade; raising it makes existing installs run onUpgrade with their old value.
     */
    static final int DB_VERSION = 109;
    private final MailApplication mContext;

    /**
     * LinkedHashSet keeps insertion order, so tables are created and dropped in the order of the
     * static block below.
     */
    private static final Set<Class<?>> sEntities = new LinkedHashSet<Class<?>>();

    static {
        // Only classes listed here take part in create, clear, cache purge and rebuild.
        sEntities.add(MailBoxFolder.class);
        sEntities.add(Attach.class);
        sEntities.add(MailMessageContent.class);
        sEntities.add(MailMessage.class);
        sEntities.add(MailboxProfile.class);
        sEntities.add(Session.class);
        sEntities.add(AttachLink.class);
        sEntities.add(AttachCloud.class);
        sEntities.add(Filter.class);
        sEntities.add(FilterCondition.class);
        sEntities.add(NewMailPush.class);
        sEntities.add(BannersContent.class);

        sEntities.add(Interstitial.class);
        sEntities.add(AdvertisingSettingsImpl.class);
        sEntities.add(AdvertisingBanner.class);
        sEntities.add(AdsStatistic.class);
        sEntities.add(AdsProvider.class);
        sEntities.add(AdvertisingUrl.class);

        sEntities.add(MailThread.class);
        sEntities.add(MailThreadRepresentation.class);

        sEntities.add(ConfigurationContent.class);
        sEntities.add(Plate.class);

        sEntities.add(StringResEntry.class);
        sEntities.add(DrawableResEntry.class);
    }

    public SqliteHelper(Context context) {
        this(context, DB_NAME);
    }

    public SqliteHelper(Context context, String name) {
        super(context, name, null, DB_VERSION);
        // The cast requires the application context to be a MailApplication, or the constructor
        // throws ClassCastException.
        mContext = (MailApplication) context.getApplicationContext();
    }

    /**
     * Returns the shared static set itself.
     */
    public static Set<Class<?>> getEntities() {
        return sEntities;
    }

    @Override
    public void onCreate(SQLiteDatabase db, final ConnectionSource connectionSource) {
        applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    // createTableIfNotExists lets this also run where some tables still exist, as
                    // after migrate's drops when some of them failed.
                    TableUtils.createTableIfNotExists(connectionSource, clazz);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource source, int oldVersion, int newVersion) {
        try {
            // The factory picks a migration for the version pair. Any exception, not only
            // SQLException, leads to a full schema rebuild.
            new MailboxGraphMigrationFactory(mContext).createMigration(oldVersion, newVersion).migrate(db);
        } catch (Exception e) {
            e.printStackTrace();
            recreateDbSchema(db);
        }
    }

    private void recreateDbSchema(SQLiteDatabase db) {
        try {
            migrate(db);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreateDbSchema(db);
    }

    public void clearTables() {
        applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    // The DAO's object cache is emptied before its table, so objects for deleted
                    // rows are not returned from memory afterwards.
                    ObjectCache cache = getDao(clazz).getObjectCache();
                    if (cache != null) {
                        cache.clearAll();
                    }
                    TableUtils.clearTable(connectionSource, clazz);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Empties only the in-memory object caches; all table rows stay.
     */
    public void purgeCache() {
        applyToAllEntities(new ClassSpecificOperation() {

            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    ObjectCache cache = getDao(clazz).getObjectCache();
                    if (cache != null) {
                        cache.clearAll();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void clearCache() {
        // Only these three message-related tables are emptied. A HashSet gives them no set order,
        // and cache.clear(clazz) drops cached objects of that class only.
        Set<Class<?>> entities = new HashSet<Class<?>>();
        entities.add(Attach.class);
        entities.add(MailMessageContent.class);
        entities.add(MailMessage.class);
        applyToEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    ObjectCache cache = getDao(clazz).getObjectCache();
                    if (cache != null) {
                        cache.clear(clazz);
                    }
                    TableUtils.clearTable(connectionSource, clazz);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }, entities);
    }

    private void cleanUpBefore(int oldVersion, SQLiteDatabase database) throws SQLException {
        new CleanUpFactory().getCleaner(oldVersion).cleanUp(database);
    }

    @Override
    public void migrate(final SQLiteDatabase database) throws SQLException {
        // Builds a connection source on the database handle passed in, so the drops and the
        // recreation run on that handle rather than on the helper's own connection.
        final AndroidConnectionSource dbConnectionSource = new AndroidConnectionSource(database);
        applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    // ignoreErrors true lets a missing table be skipped, and the loop goes on to
                    // drop the rest before onCreate rebuilds all of them.
                    TableUtils.dropTable(dbConnectionSource, clazz, true);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
        onCreate(database, dbConnectionSource);
    }

    /**
     * Per-class step used by the bulk operations; each implementation handles its own SQL errors,
     * since the interface method throws nothing.
     */
    private interface ClassSpecificOperation {
        void performOperationOverClass(Class<?> clazz);
    }

    private void applyToAllEntities(ClassSpecificOperation operation) {
        applyToEntities(operation, sEntities);
    }

    private void applyToEntities(ClassSpecificOperation operation, Collection<Class<?>> entities) {
        for (Class<?> clazz : entities) {
            operation.performOperationOverClass(clazz);
        }
    }

    public Application getApplicationContext() {
        return mContext;
    }

    /**
     * The same version the helper is opened with.
     */
    public static int getDbVersion() {
        return DB_VERSION;
    }
}
