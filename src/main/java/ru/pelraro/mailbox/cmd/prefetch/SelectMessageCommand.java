/*
 * Looks up one message by its _id and account login; the response count is 1 when the message is
 * found and 0 otherwise.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

public class SelectMessageCommand extends AbstractDaoCommand<AccountIdParams<String>, MailMessage, String> {
    /**
     * Passes null for context, entity class and params, yet request reads getParams().
     */
    protected SelectMessageCommand() {
        super(null, null, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage, String> dao) throws SQLException {
        final MailMessage mailMessage = dao.queryBuilder().where().eq("_id", getParams().getValue())
                .and()
                .eq("account", getParams().getTag())
                .queryForFirst();
        return new AsyncDbHandler.CommonResponse<>(mailMessage, mailMessage == null ? 0 : 1);
    }
}
