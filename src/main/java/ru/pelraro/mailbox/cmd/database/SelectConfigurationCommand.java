/*
 * Reads the stored configuration. request returns the first row of the ConfigurationContent table,
 * or null when the table is empty, and reports a count of 1 in both cases. No parameters are
 * needed, so null is passed as params.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ConfigurationContent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "RefreshConfigurationCommand")
public class SelectConfigurationCommand extends AbstractDaoCommand<Void, ConfigurationContent, Integer> {

    public SelectConfigurationCommand(Context context) {
        super(context, ConfigurationContent.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<ConfigurationContent, Integer> request(Dao<ConfigurationContent, Integer> dao) throws SQLException {
        ConfigurationContent content = dao.queryBuilder().queryForFirst();
        return new AsyncDbHandler.CommonResponse<>(content, 1);
    }
}
