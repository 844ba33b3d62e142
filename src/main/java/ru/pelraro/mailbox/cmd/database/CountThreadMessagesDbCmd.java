/*
 * Counts the messages of one thread within one account. The params value is matched against
 * mail_thread_id and the tag against the account column. The long from countOf is cast to int for
 * the response.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

public class CountThreadMessagesDbCmd extends BaseThreadsAndMailsDbCmd<AccountIdParams<String>, MailMessage, String> {

    public CountThreadMessagesDbCmd(Context context, AccountIdParams<String> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage, String> dao) throws SQLException {
        return new AsyncDbHandler.CommonResponse<>((int) dao.queryBuilder()
                .where().eq("mail_thread_id", getParams().getValue())
                .and().eq("account", getParams().getTag())
                .countOf());
    }
}
