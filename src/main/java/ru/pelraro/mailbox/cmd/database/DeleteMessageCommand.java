package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Deletes a stored message (value: its server id, tag: its account), for example one the server
 * no longer has. The response carries the number of rows deleted.
 */
@ExecutionPool(pool = "DATABASE")
public class DeleteMessageCommand extends AbstractDaoCommand<AccountIdParams<?>, MailMessage, Integer> {

    public DeleteMessageCommand(Context context, AccountIdParams<?> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        DeleteBuilder<MailMessage, Integer> delete = dao.deleteBuilder();
        delete.where().eq("_id", getParams().getValue()).and().eq(MailMessage.COL_NAME_ACCOUNT, getParams().getTag());
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(delete.delete());
    }
}
