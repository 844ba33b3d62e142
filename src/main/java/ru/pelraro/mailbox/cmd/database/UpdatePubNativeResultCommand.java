package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;

/**
 * Stores advertising content freshly loaded from the server (the params) for its location: the
 * stored row of that location is updated, or a new one is created when there is none. The
 * response holds the stored content as its item.
 */
@ExecutionPool(pool = "DATABASE")
public abstract class UpdatePubNativeResultCommand<T extends AdvertisingContent<T>> extends AbstractDaoCommand<T, T, Long> {

    @SuppressWarnings("unchecked")
    public UpdatePubNativeResultCommand(Context context, T content) {
        super(context, (Class<T>) content.getClass(), content);
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, Long> request(Dao<T, Long> dao) throws SQLException {
        T stored = dao.queryBuilder().where().eq(BannersContent.COL_NAME_LOCATION, getParams().getLocation()).queryForFirst();
        if (stored == null) {
            stored = createAdvertisingContent();
            persistContent(dao, stored);
        } else {
            updateContent(dao, stored, getParams());
        }
        return new AsyncDbHandler.CommonResponse<T, Long>((Object) stored);
    }

    protected abstract T createAdvertisingContent();

    /**
     * Fills the new content from the params and creates its row.
     */
    protected void persistContent(Dao<T, Long> dao, T content) throws SQLException {
        content.mapFrom(getParams(), content);
        dao.create(content);
    }

    /**
     * Copies the params onto the stored content and writes it back.
     */
    protected void updateContent(Dao<T, Long> dao, T stored, T params) throws SQLException {
        stored.mapFrom(params, stored);
        dao.update(stored);
    }
}
