package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Loads all stored advertising tracking urls, the ones not yet reported.
 */
@ExecutionPool(pool = "DATABASE")
public class SelectAllTrackingUrlsCommand extends AbstractDaoCommand<Void, AdvertisingUrl, Integer> {

    public SelectAllTrackingUrlsCommand(Context context, Void params) {
        super(context, AdvertisingUrl.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
        return new AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer>(dao.queryForAll());
    }
}
