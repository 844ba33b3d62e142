/*
 * Loads one folder with a single query that matches both account (the params tag) and _id (the
 * params value). Unlike LoadFolder there is no fallback: ORMLite's queryForFirst yields null when
 * nothing matches, and the response carries that null.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class LoadFolderDirect extends AbstractDaoCommand<AccountIdParams<Long>, MailBoxFolder, Integer> {
    public LoadFolderDirect(Context context, AccountIdParams<Long> params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> daoType) throws SQLException {
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(daoType.queryBuilder().where().eq("account", getParams().getTag()).and().eq("_id", getParams().getValue())
                .queryForFirst());
    }
}
