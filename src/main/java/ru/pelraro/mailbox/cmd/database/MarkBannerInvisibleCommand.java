/*
 * Writes each given banner's close timestamp to the database, with one update per banner matched
 * by id. Any SQLException or IllegalStateException is caught and returned inside the response
 * instead of thrown. Success is a response holding 1, whatever the number of banners or rows
 * changed.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AsyncDbHandler;

public class MarkBannerInvisibleCommand extends AbstractDaoCommand<AdvertisingBanner[], AdvertisingBanner, Integer> {

    public MarkBannerInvisibleCommand(Context context, AdvertisingBanner[] params) {
        super(context, AdvertisingBanner.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingBanner, Integer> request(Dao<AdvertisingBanner, Integer> daoType) throws SQLException {
        try {
            for (AdvertisingBanner banner : getParams()) {
                UpdateBuilder<AdvertisingBanner, Integer> builder = daoType.updateBuilder();
                // The value written comes from the banner object passed in, so its close timestamp
                // must be set before the command runs.
                builder.updateColumnValue("close_timestamp", banner.getCloseTimestamp()).where().eq("id", banner.getId());
                builder.update();
            }
            return new AsyncDbHandler.CommonResponse<AdvertisingBanner, Integer>(1);
        } catch (SQLException | IllegalStateException e) {
            return new AsyncDbHandler.CommonResponse<AdvertisingBanner, Integer>(e);
        }
    }
}
