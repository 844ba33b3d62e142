/*
 * Replaces stored advertising URL records with a new set and clears the ad statistics kept for
 * those URLs. request turns the given AdvertisingUrl objects into their url strings, deletes every
 * stored AdvertisingUrl row with one of those urls, creates each given object, and then deletes
 * the AdsStatistic rows for the same urls. SQL and illegal-state failures come back inside the
 * response instead of being thrown to the caller.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;

import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "InsertAdvertisingUrlCommand")
public class InsertAdvertisingUrlCommand extends AbstractDaoCommand<Collection<AdvertisingUrl>, AdvertisingUrl, Integer> {

    public InsertAdvertisingUrlCommand(Context context, Collection<AdvertisingUrl> advertisingUrls) {
        super(context, AdvertisingUrl.class, advertisingUrls);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> daoDelegate) {
        AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> response;
        try {
            // CollectionUtils.collect runs UrlTransformer on each element and gives one url per
            // input object, duplicates included.
            final Collection<String> urls = CollectionUtils.collect(getParams(), new UrlTransformer());

            replaceAdvertisingUrls(daoDelegate, urls);

            // Runs after the new rows are created, so the statistics of each replaced url are
            // dropped and start again from nothing for the new record.
            deleteAdsStatistics(urls);

            // Success is reported with a fixed value of 1, not with the number of rows deleted or
            // created.
            response = new AsyncDbHandler.CommonResponse<>(1);
        } catch (SQLException | IllegalStateException e) {
            response = new AsyncDbHandler.CommonResponse<>(e);
        }
        return response;
    }

    /**
     * Delete all {@link AdvertisingUrl} with same url and then create
     *
     * @param dao  - {@link Dao} for {@link AdvertisingUrl}
     * @param urls - {@link Collection} of urls
     * @throws SQLException - if exception in SQL request
     */
    private void replaceAdvertisingUrls(Dao<AdvertisingUrl, Integer> dao, Collection<String> urls) throws SQLException {
        final DeleteBuilder<AdvertisingUrl, Integer> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().in("url", urls);
        deleteBuilder.delete();
        for (AdvertisingUrl advertisingUrl : getParams()) {
            dao.create(advertisingUrl);
        }
    }

    /**
     * Clean all {@link AdsStatistic} by same urls
     *
     * @param urls - {@link Collection} of urls
     * @throws SQLException - if exception in SQL request
     */
    private void deleteAdsStatistics(Collection<String> urls) throws SQLException {
        final DeleteBuilder<AdsStatistic, Object> deleteStatisticBuilder = getDao(AdsStatistic.class).deleteBuilder();
        deleteStatisticBuilder.where().in("url", urls);
        deleteStatisticBuilder.delete();
    }

    /**
     * Uses the raw commons-collections Transformer interface, so transform receives Object, casts
     * it to AdvertisingUrl and returns its url.
     */
    private static class UrlTransformer implements Transformer {

        public String extractUrl(AdvertisingUrl object) {
            return object.getUrl();
        }

        @Override
        public Object transform(Object object) {
            return extractUrl((AdvertisingUrl) object);
        }
    }
}
