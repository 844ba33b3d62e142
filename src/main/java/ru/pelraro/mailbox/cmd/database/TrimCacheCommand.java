/*
 * Evicts older entries from the ORMLite object cache for one account, folder by folder. For each
 * folder in the in-memory folder cache, it queries the indexed MailCache for the account's
 * messages, then its thread representations. Matches after the first 20 are removed from the
 * message DAO's object cache under their class and generated id. The returned count is always 0,
 * and the command takes no parameters, so null is passed to the superclass.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ObjectCache;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.RawId;
import ru.pelraro.mailbox.content.cache.BaseIndexedCache;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;
import ru.pelraro.mailbox.content.cache.MailCache;

@ExecutionPool(pool = "DATABASE")
public class TrimCacheCommand extends AbstractDaoCommand<Void, MailMessage, Integer> {

    private final MailCache mCache;
    private final String mAccount;

    public TrimCacheCommand(Context context, MailCache cache, String account) {
        super(context, MailMessage.class, null);
        mCache = cache;
        mAccount = account;
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        trimCache(MailMessage.class, dao.getObjectCache(), mCache.getMailHeadersCache());
        trimCache(MailThreadRepresentation.class, dao.getObjectCache(), mCache.getMailThreadRepresentationCache());
        return new AsyncDbHandler.CommonResponse<>(0);
    }

    /**
     * T must expose a generated id through RawId and be Comparable, which is what the indexed
     * cache requires; clazz selects which class's entries are removed from the shared object
     * cache.
     */
    private <T extends RawId<ID> & Comparable<T>, ID> void trimCache(Class<T> clazz, ObjectCache cache, BaseIndexedCache<T, ID> baseCache) {
        // Every cached folder is visited, including folders of other accounts; those simply match
        // nothing because the query also filters on the account.
        List<MailBoxFolder> all = mCache.getFoldersCache().getAll();
        for (MailBoxFolder f : all) {
            List<T> idsToRemove = baseCache.query(new IndexQuery.Builder()
                    .and(CacheIndexField.ACCOUNT, mAccount)
                    .and(CacheIndexField.FOLDER, f.getId()).offset(20).build());
            for (T id : idsToRemove) {
                // Only the ORMLite object cache entry is dropped; the MailCache index and the
                // database rows are left as they are.
                cache.remove(clazz, id.getGeneratedId());
            }
        }
    }
}
