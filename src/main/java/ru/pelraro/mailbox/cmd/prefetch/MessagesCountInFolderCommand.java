/*
 * Counts the messages stored for one folder and account, running on the database pool. The params
 * value is the folder id and the tag is the login. The count is wrapped in a CommonResponse.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

@ExecutionPool(pool = "DATABASE")
public class MessagesCountInFolderCommand extends AbstractDaoCommand<AccountIdParams, MailMessage, Integer> {
	public MessagesCountInFolderCommand(Context context, AccountIdParams params) {
		super(context, MailMessage.class, params);
	}

	@Override
	public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(final Dao<MailMessage, Integer> dao) throws SQLException {
		final AsyncDbHandler.CommonResponse<MailMessage, Integer> response;
		final QueryBuilder<MailMessage, Integer> queryBuilder = dao.queryBuilder();
		// ORMLite's countOf on a prepared query needs a COUNT query, so this flag must be set
		// before prepare().
		queryBuilder.setCountOf(true);
		final Where<MailMessage, Integer> where = queryBuilder.where();
		where.eq("mFolder", getParams().getValue())
				.and().eq("account", getParams().getTag());
		// The long count is narrowed to int, so only values up to Integer.MAX_VALUE come through
		// unchanged.
		final int count = (int) dao.countOf(queryBuilder.prepare());
		response = new AsyncDbHandler.CommonResponse<>(count);
		return response;
	}
}
