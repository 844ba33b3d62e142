package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.io.Serializable;
import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * Reads the stored advertising content of one kind for one screen location. The response holds
 * the content as its item, prepared for showing, or no item when nothing is stored yet.
 */
@ExecutionPool(pool = "DATABASE")
public abstract class SelectAdsContentCommand<T extends AdvertisingContent<T>>
        extends AbstractDaoCommand<SelectAdsContentCommand.Params<T>, T, Long> {

    /**
     * What to select: the kind of content and its location. Params travel in fragment arguments.
     */
    public abstract static class Params<T extends AdvertisingContent<T>> implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Advertising.Type mType;
        private final Advertising.Location mLocation;

        protected Params(Advertising.Type type, Advertising.Location location) {
            mType = type;
            mLocation = location;
        }

        public Advertising.Type getType() {
            return mType;
        }

        public Advertising.Location getLocation() {
            return mLocation;
        }

        public abstract SelectAdsContentCommand<T> createSelectCmd(Context context);

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Params<?> params = (Params<?>) o;
            return mType == params.mType && mLocation == params.mLocation;
        }

        @Override
        public int hashCode() {
            return 31 * mType.hashCode() + mLocation.hashCode();
        }
    }

    @SuppressWarnings("unchecked")
    public SelectAdsContentCommand(Context context, Params<T> params) {
        super(context, (Class<T>) entityClassOf(params.getType()), params);
    }

    static Class<?> entityClassOf(Advertising.Type type) {
        return type == Advertising.Type.INTERSTITIAL ? Interstitial.class : BannersContent.class;
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, Long> request(Dao<T, Long> dao) throws SQLException {
        T content = dao.queryBuilder().where().eq(BannersContent.COL_NAME_LOCATION, getParams().getLocation()).queryForFirst();
        if (content == null) {
            return new AsyncDbHandler.CommonResponse<T, Long>(0);
        }
        prepareContent(content);
        return new AsyncDbHandler.CommonResponse<T, Long>((Object) content);
    }

    /**
     * Makes the stored content ready to be shown. The rows as stored are ready; banners override
     * it to drop what this device can't show.
     */
    void prepareContent(T content) throws SQLException {
    }
}
