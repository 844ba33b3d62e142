/*
 * Loads one MailThread on the DATABASE pool through LoadEntity. buildQuery matches _id against the
 * params value and account against the params tag. When no row matches, the result comes from
 * createThread, a protected hook that returns a new empty MailThread and that subclasses can
 * override.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.MailThread;

@ExecutionPool(pool = "DATABASE")
public class LoadThread extends LoadEntity<String, MailThread> {

	@Override
    protected MailThread createDefault() {
		return createThread();
	}

	public LoadThread (Context context, AccountIdParams<String> params) {
       super(context, MailThread.class, params);
	}

	@Override
    protected QueryBuilder<MailThread, Integer> buildQuery(Dao<MailThread, Integer> daoType)
            throws SQLException {
		QueryBuilder<MailThread, Integer> builder = daoType.queryBuilder();
		builder
			.where()
			.eq("_id", getParams().getValue())
			.and()
			.eq("account", getParams().getTag());
		return builder;
    }

	protected MailThread createThread() {
		return new MailThread();
	}
}
