/*
 * Deletes every stored advertising URL row whose url equals the one in the params entity. A
 * SQLException or IllegalStateException is returned inside the response instead of being thrown.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DeleteAdvertisingUrlCommand")
public class DeleteAdvertisingUrlCommand extends AbstractDaoCommand<AdvertisingUrl, AdvertisingUrl, Integer> {

    public DeleteAdvertisingUrlCommand(Context context, AdvertisingUrl params) {
        super(context, AdvertisingUrl.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
        try {
            final DeleteBuilder<AdvertisingUrl, Integer> builder = dao.deleteBuilder();
            builder.where().eq("url", getParams().getUrl());
            builder.delete();
            // The response carries 1 however many rows the delete removed, including none.
            return new AsyncDbHandler.CommonResponse<>(1);
        } catch (SQLException | IllegalStateException e){
            return new AsyncDbHandler.CommonResponse<>(e);
        }
    }

}
