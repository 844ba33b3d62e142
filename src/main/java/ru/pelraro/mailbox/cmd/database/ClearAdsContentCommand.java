/*
 * Runs TableUtils.clearTable over each class in adTableClasses, taking the connection source from
 * that class's own DAO, and sums the returned counts into the response.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * Command is used to clear all ads tables
 */
@ExecutionPool(pool = "DATABASE")
public class ClearAdsContentCommand extends
        AbstractDaoCommand<Object, BannersContent, Integer> {

    /**
     * Adding a table class here is enough to have it cleared; tables are cleared in list order.
     */
    private final List<Class<?>> adTableClasses = Arrays.<Class<?>>asList(AdvertisingBanner.class,
            AdvertisingSettingsImpl.class, AdsProvider.class, AdsStatistic.class,
            BannersContent.class, Interstitial.class);

    public ClearAdsContentCommand(Context context, Object params) {
        super(context, BannersContent.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<BannersContent, Integer> request(Dao<BannersContent, Integer> dao)
            throws SQLException {
        int rows = 0;
        for (Class<?> adTable : adTableClasses) {
            ConnectionSource connectionSource = getDao(adTable).getConnectionSource();
            // A SQLException leaves request at once, so tables later in the list are not cleared
            // and earlier ones stay cleared.
            rows += TableUtils.clearTable(connectionSource, adTable);
        }
        return new AsyncDbHandler.CommonResponse<BannersContent, Integer>(rows);
    }
}
