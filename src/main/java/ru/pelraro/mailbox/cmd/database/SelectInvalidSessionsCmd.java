/*
 * Loads every Session row with queryForAll, applying no filter, and returns the full list in the
 * response. The command takes no parameters and runs on the DATABASE execution pool.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Session;

@ExecutionPool(pool = "DATABASE")
public class SelectInvalidSessionsCmd extends AbstractDaoCommand<Void, Session, String> {

    public SelectInvalidSessionsCmd(Context context) {
        super(context, Session.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<Session, String> request(Dao<Session, String> dao) throws SQLException {
        List<Session> all = dao.queryForAll();
        return new AsyncDbHandler.CommonResponse<>(all);
    }
}
