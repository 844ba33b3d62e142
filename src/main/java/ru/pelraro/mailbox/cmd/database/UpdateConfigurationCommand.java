/*
 * Saves a configuration together with its child rows. Existing Plate, StringResEntry and
 * DrawableResEntry rows whose content_id equals the configuration's id are deleted first. Each
 * plate, string and drawable in the configuration is then created anew, with its content reference
 * set to the configuration. Finally the configuration is created or updated and refreshed from the
 * database, and the create-or-update status is returned.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ConfigurationContent;
import ru.pelraro.mailbox.content.DrawableResEntry;
import ru.pelraro.mailbox.content.Plate;
import ru.pelraro.mailbox.content.StringResEntry;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@SuppressWarnings("unchecked")
@LogConfig(logTag = "UpdateConfigurationCommand", logLevel = Level.D)
@ExecutionPool(pool = "DATABASE")
public class UpdateConfigurationCommand extends AbstractDaoCommand<ConfigurationContent, ConfigurationContent, Long> {
    public UpdateConfigurationCommand(Context context, ConfigurationContent content) {
        super(context, ConfigurationContent.class, content);
    }

    @Override
    public AsyncDbHandler.CommonResponse<ConfigurationContent, Long> request(Dao<ConfigurationContent, Long> dao) throws SQLException {
        // Deleting before saving means the children end up exactly the configuration's current
        // lists, with no leftovers from an earlier save.
        deleteByContentId(getDao(Plate.class), getDao(StringResEntry.class), getDao(DrawableResEntry.class));
        saveNestedContent();

        Dao.CreateOrUpdateStatus status = dao.createOrUpdate(getParams());
        // The refresh reloads the stored configuration into the same object, so the caller's
        // instance reflects what the database now holds.
        dao.refresh(getParams());

        return new AsyncDbHandler.CommonResponse<>(status);
    }

    /**
     * Each DAO gets its own DELETE limited to rows whose content_id is this configuration's id.
     */
    private void deleteByContentId(Dao<?, ?>... daos) throws SQLException {
        for (Dao<?, ?> dao : daos) {
            DeleteBuilder<?, ?> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("content_id", getParams().getId());
            deleteBuilder.delete();
        }
    }

    /**
     * Each child's content is set before create, so its content_id refers to this configuration;
     * children are always inserted, never updated.
     */
    private void saveNestedContent() throws SQLException {
        for (Plate plate : getParams().getPlates()) {
            plate.setContent(getParams());
            getDao(Plate.class).create(plate);
        }
        for (StringResEntry string : getParams().getStrings()) {
            string.setContent(getParams());
            getDao(StringResEntry.class).create(string);
        }
        for (DrawableResEntry drawable : getParams().getDrawables()) {
            drawable.setContent(getParams());
            getDao(DrawableResEntry.class).create(drawable);
        }
    }

}
