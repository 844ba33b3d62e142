/*
 * Returns every mail message of the current profile's login whose changes column is nonzero,
 * meaning any change bit is set. The response count is the list size, and the third response
 * argument is passed as null.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

public class SelectChangedMessagesCommand extends AbstractDaoCommand<CommandParams, MailMessage, Integer> {

    public SelectChangedMessagesCommand(Context context, CommandParams params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        List<MailMessage> changedMessages = dao.queryBuilder().where()
                .ne("changes", 0)
                .and()
                .eq("account", getParams().getMailboxContext().getProfile().getLogin())
                .query();
        return new AsyncDbHandler.CommonResponse<>(changedMessages, changedMessages.size(), null);
    }
}
