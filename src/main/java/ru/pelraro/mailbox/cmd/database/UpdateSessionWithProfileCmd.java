package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Stores the updated profile of an account, the row its sessions refer to, before the sessions
 * left over from earlier logins are completed.
 */
@ExecutionPool(pool = "DATABASE")
public class UpdateSessionWithProfileCmd extends AbstractDaoCommand<MailboxProfile, MailboxProfile, String> {

    public UpdateSessionWithProfileCmd(Context context, MailboxProfile profile) {
        super(context, MailboxProfile.class, profile);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        Dao.CreateOrUpdateStatus status = dao.createOrUpdate(getParams());
        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(getParams(), status.getNumLinesChanged());
    }
}
