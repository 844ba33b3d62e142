package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;

import ru.pelraro.mailbox.content.cache.CacheObjectHolder;
import ru.pelraro.mailbox.content.cache.UpdatableIndexedObjectsCache;

/**
 * A DAO that tells its object cache of entities changed in place. ORMLite alone only copies an
 * update into the cached instance, so the screens showing that instance would not hear of it.
 */
public class UpdatableObjectsDao<T, ID> extends BaseDaoImpl<T, ID> {

    public UpdatableObjectsDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public int update(T data) throws SQLException {
        int result = super.update(data);
        notifyUpdated(data);
        return result;
    }

    /**
     * Writes the row without telling the cache, for a change the screens need not see.
     */
    public int updateIgnoreCache(T data) throws SQLException {
        return super.update(data);
    }

    @Override
    public int refresh(T data) throws SQLException {
        int result = super.refresh(data);
        notifyUpdated(data);
        return result;
    }

    /**
     * Reads the rows of the given ids again into the cached entities, for rows changed by plain
     * SQL; a row not cached yet is read into the cache.
     */
    @SuppressWarnings("unchecked")
    public void refresh(Collection<String> ids) throws SQLException {
        FieldType idField = getTableInfo().getIdField();
        ObjectCache cache = getObjectCache();
        for (String rawId : ids) {
            ID id = (ID) idField.convertStringToJavaField(rawId, 0);
            T cached = cache != null ? cache.<T, ID>get(getDataClass(), id) : null;
            if (cached != null) {
                refresh(cached);
            } else {
                queryForId(id);
            }
        }
    }

    protected void notifyUpdated(T data) throws SQLException {
        ObjectCache cache = getObjectCache();
        if (data != null && cache instanceof UpdatableIndexedObjectsCache) {
            ID id = extractId(data);
            if (id != null) {
                // the cached entity, which ORMLite has copied the update into, not the copy passed in
                T stored = cache.get(getDataClass(), id);
                ((UpdatableIndexedObjectsCache) cache).update(getDataClass(), new CacheObjectHolder<ID, T>(id, stored != null ? stored : data));
            }
        }
    }
}
