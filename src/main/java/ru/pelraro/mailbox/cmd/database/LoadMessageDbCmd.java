/*
 * Loads one message by account (the params tag) and String _id (the params value) with a single
 * query. queryForFirst yields null when nothing matches, so the result is turned into an empty
 * list or a one-element list. The response therefore always carries a list rather than null.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

public class LoadMessageDbCmd extends AbstractDaoCommand<AccountIdParams<String>, MailMessage, String> {

    public LoadMessageDbCmd(Context context, AccountIdParams<String> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage, String> daoType) throws SQLException {
        MailMessage message = daoType.queryBuilder().where().eq("account", getParams().getTag()).and()
            .eq("_id", getParams().getValue()).queryForFirst();
        List<MailMessage> list = message == null ? Collections.<MailMessage>emptyList() : Collections.singletonList(message);
        return new AsyncDbHandler.CommonResponse<MailMessage, String>(list);
    }
}
