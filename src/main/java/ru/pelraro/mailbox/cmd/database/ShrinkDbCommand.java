/*
 * Shrinks the mail database on the DATABASE pool and reports how long it took. Before the shrink,
 * the ORMLite object cache of every entity DAO is taken off the current helper. Afterwards it is
 * attached to the matching DAO of the reopened database, so cached entities carry over;
 * objectCaches holds them between the two steps. The elapsed time and the shrink result name then
 * go to analytics.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ObjectCache;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.DurationFormatter;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.update.DBShrinkHelper;
import ru.pelraro.mailbox.content.update.Transfer;
import ru.pelraro.mailbox.content.update.TransferResult;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "DATABASE")
@LogConfig(logLevel = Level.D, logTag = "ShrinkDbCmd")
public class ShrinkDbCommand extends BaseCommand<ShrinkDbCommand.Params, Void> {

    private final Context appContext;
    /**
     * Maps each entity class to the cache its DAO had before the shrink; saveObjectCaches fills it
     * and restoreObjectCaches reads it.
     */
    private final Map<Class<?>, ObjectCache> objectCaches;
    private long durationMs;

    public ShrinkDbCommand(Context context, Params params) {
        super(params);
        appContext = context;
        objectCaches = new HashMap<>();
    }

    @Override
    protected Void onExecute() {
        return shrinkDatabase();
    }

    /**
     * Order matters: caches are saved from the old helper before shrink runs on that helper. They
     * are restored only on the helper returned by reopenDatabase, whose DAOs are new objects.
     */
    protected Void shrinkDatabase() {
        long start = System.nanoTime();
        DBShrinkHelper shrinkHelper = new DBShrinkHelper(appContext, getParams().getTransfer());
        saveObjectCaches(getParams().getHelper());
        DBShrinkHelper.ShrinkResult result = shrinkHelper.shrink(getParams().getHelper());
        restoreObjectCaches((SqliteHelper) MailContentProvider.reopenDatabase(appContext, "gmail.google.mail.app.content"));
        long end = System.nanoTime();
        // convert truncates toward zero: 2,500,400,000 ns becomes 2500 ms.
        this.durationMs = TimeUnit.MILLISECONDS.convert(end - start, TimeUnit.NANOSECONDS);
        sendAnalytics(result.name());

        return null;
    }

    /**
     * Each DAO's cache is stored, then set to null on that DAO. An entity whose getDao throws
     * SQLException is skipped and gets no map entry.
     */
    private void saveObjectCaches(SqliteHelper helper) {
        for (Class<?> entityClass : SqliteHelper.getEntities()) {
            try {
                Dao<?, ?> dao = helper.getDao(entityClass);
                ObjectCache oldCache = dao.getObjectCache();
                objectCaches.put(entityClass, oldCache);
                dao.setObjectCache(null);
            } catch (SQLException ignore) {
            }
        }
    }

    /**
     * An entity with no saved entry gets a null cache on the new DAO, because HashMap.get returns
     * null for it.
     */
    private void restoreObjectCaches(SqliteHelper helper) {
        for (Class<?> entityClass : SqliteHelper.getEntities()) {
            try {
                ObjectCache cache = objectCaches.get(entityClass);
                Dao<?, ?> newDao = helper.getDao(entityClass);
                newDao.setObjectCache(cache);
            } catch (SQLException ignore) {
            }
        }
    }

    /**
     * The event is sent only when the context is not a NullContextWrapper and the formatter's
     * isEnabled returns false. LinkedHashMap keeps the parameters in insertion order, time then
     * result.
     */
    @Analytics
    private void sendAnalytics(String result) {
        Context context = getAppContext();
        Map<String, String> params = new LinkedHashMap<>();
        DurationFormatter durationFormatter = new DurationFormatter("100");
        params.put("time", String.valueOf(durationFormatter.format(getDurationMs())));
        boolean isFiltered = durationFormatter.isEnabled();
        params.put("result", String.valueOf(result));

        if (!(context instanceof NullContextWrapper) && !isFiltered) {
            AnalyticsHolder.getLogger(context).logEvent("DB_Update_Event", params);
        }
    }

    private Long getDurationMs() {
        return durationMs;
    }

    private Context getAppContext() {
        return appContext;
    }

    /**
     * Input of the command: the helper to shrink and the transfer handed to DBShrinkHelper. equals
     * and hashCode are null-safe on both fields.
     */
    public static class Params {

        private final SqliteHelper helper;
        private final Transfer<TransferResult, SqliteHelper> transfer;

        public Params(SqliteHelper helper, Transfer<TransferResult, SqliteHelper> transfer) {

            this.helper = helper;
            this.transfer = transfer;
        }

        public SqliteHelper getHelper() {
            return helper;
        }

        public Transfer<TransferResult, SqliteHelper> getTransfer() {
            return transfer;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Params params = (Params) o;

            if (helper != null ? !helper.equals(params.helper) : params.helper != null) return false;
            return transfer != null ? transfer.equals(params.transfer) : params.transfer == null;

        }

        @Override
        public int hashCode() {
            int result = helper != null ? helper.hashCode() : 0;
            result = 31 * result + (transfer != null ? transfer.hashCode() : 0);
            return result;
        }
    }
}
