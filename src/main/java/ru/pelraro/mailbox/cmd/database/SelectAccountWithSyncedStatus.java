package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Selects the accounts whose push settings are (or are not yet) synced with the server.
 */
@ExecutionPool(pool = "DATABASE")
public class SelectAccountWithSyncedStatus extends AbstractDaoCommand<Boolean, MailboxProfile, String> {

    public SelectAccountWithSyncedStatus(Context context, boolean synced) {
        super(context, MailboxProfile.class, synced);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(
                dao.queryBuilder().where().eq(MailboxProfile.COL_NAME_SETTINGS_SYNCED, getParams()).query());
    }
}
