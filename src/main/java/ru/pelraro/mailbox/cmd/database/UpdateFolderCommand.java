/*
 * Writes the given folder over its stored row with a DAO update by id, and returns the folder
 * together with the number of updated rows.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

@ExecutionPool(pool = "DATABASE")
public class UpdateFolderCommand extends AbstractDaoCommand<MailBoxFolder, MailBoxFolder, Integer> {

    public UpdateFolderCommand(Context context, MailBoxFolder params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        // If no stored row has this folder's id, the count is 0 and nothing is inserted.
        int update = dao.update(getParams());
        return new AsyncDbHandler.CommonResponse<>(getParams(), update);
    }
}
