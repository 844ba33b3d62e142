/*
 * Saves one new-mail push record on the DATABASE pool under SyncCacheController cache control,
 * inserting it or overwriting the stored row that has the same id.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.serverapi.request.CacheControl;
import ru.pelraro.mailbox.serverapi.request.SyncCacheController;
import ru.pelraro.util.push.NewMailPush;

@ExecutionPool(pool = "DATABASE")
@CacheControl(controller = SyncCacheController.class)
public class InsertPushCommand extends AbstractDaoCommand<NewMailPush, NewMailPush, Integer> {

    public InsertPushCommand(Context context, NewMailPush params) {
        super(context, NewMailPush.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<NewMailPush, Integer> request(Dao<NewMailPush, Integer> daoDelegate) throws SQLException {
        // createOrUpdate chooses between insert and update by the push's id; the number of changed
        // lines is read but not used, and the response always carries 1.
        daoDelegate.createOrUpdate(getParams()).getNumLinesChanged();
        return new AsyncDbHandler.CommonResponse<>(1);
    }
}
