/*
 * Looks up the MailboxProfile whose _id equals the account string passed as params and returns it
 * with a count of 1. The count is reported whether or not a row was found, and a missing profile
 * gives a null item.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

public class SelectMailboxProfileCommand extends AbstractDaoCommand<String, MailboxProfile, String> {

    public SelectMailboxProfileCommand(Context context, String account) {
        super(context, MailboxProfile.class, account);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        final QueryBuilder<MailboxProfile, String> builder = dao.queryBuilder();
        builder.where().eq("_id", getParams());
        MailboxProfile profile = builder.queryForFirst();
        return new AsyncDbHandler.CommonResponse<>(profile, 1);
    }
}
