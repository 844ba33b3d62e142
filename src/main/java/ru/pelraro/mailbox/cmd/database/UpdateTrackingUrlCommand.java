/*
 * Saves the advertising URL given as the parameter through the AbstractDaoCommand pipeline on the
 * database pool.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "DATABASE")
@LogConfig(logTag = "IncrementTrackingUrlAttemptCountCommand", logLevel = Level.D)
public class UpdateTrackingUrlCommand extends AbstractDaoCommand<AdvertisingUrl, AdvertisingUrl, Integer> {

    public UpdateTrackingUrlCommand(Context context, AdvertisingUrl url) {
        super(context, AdvertisingUrl.class, url);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
        try {
            dao.update(getParams());
            return new AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer>(1);
        } catch (SQLException | IllegalStateException e) {
            return new AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer>(e);
        }
    }
}
