package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Switches a stored account to another transport: the mail the account had under the old
 * transport (messages, folders, threads) is deleted, since ids differ between transports, and the
 * account row takes the given profile, which carries the new transport type.
 */
@ExecutionPool(pool = "DATABASE")
public class SwitchTransportDbCmd extends ClearProfileDataCommand {

    public SwitchTransportDbCmd(Context context, MailboxProfile to) {
        super(context, to);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        AsyncDbHandler.CommonResponse<MailboxProfile, String> cleared = super.request(dao);
        if (cleared.isFailed()) {
            return cleared;
        }
        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(getParams(), dao.update(getParams()));
    }
}
