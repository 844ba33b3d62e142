/*
 * Loads the attachments of one message on the database pool. The params value is matched against
 * the content's "_id" column, and the tag is the login. It finds the content row id first, then
 * fetches the Attach rows that point to it. Each of those rows is then linked to a content object
 * queried by that row id. SQL, interruption and illegal-state exceptions become a failed response
 * instead of propagating.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;

@ExecutionPool(pool = "DATABASE")
public class SelectAttachments extends AbstractDaoCommand<AccountIdParams<String>, Attach, String> {

	public SelectAttachments(Context context, AccountIdParams<String> param) {
		super(context, Attach.class, param);
	}

	@Override
	public AsyncDbHandler.CommonResponse<Attach, String> request(Dao<Attach, String> dao) {
		AsyncDbHandler.CommonResponse<Attach, String> response;
		Dao<MailMessageContent, Integer> mmcDao = getDao(MailMessageContent.class);
		try {
			// Example: a value of 7 finds the content row with _id 7 and row id 42; attachments
			// are then matched on mMessageContent_id 42 and content on id 42.
			final int mailContentId = findContentRowId(mmcDao);
			List<Attach> attaches = dao.queryBuilder().where()
					.eq("mMessageContent_id", mailContentId).query();
			final String login = getParams().getTag();
			// Only the _id column is requested, so the content linked to each attachment is not a
			// fully loaded row.
			final MailMessageContent messageContent = mmcDao.queryBuilder()
					.selectColumns("_id").where()
					.eq("id", mailContentId).and()
					.eq("account", login).queryForFirst();
			for (Attach attach : attaches) {
				attach.setMessageContent(messageContent);
			}
			// With no matching attachments the response holds an empty list.
			response = new AsyncDbHandler.CommonResponse<Attach, String>(attaches);
		} catch (SQLException e) {
			response = new AsyncDbHandler.CommonResponse<Attach, String>(e);
		} catch (InterruptedException e) {
			response = new AsyncDbHandler.CommonResponse<Attach, String>(e);
		} catch (IllegalStateException e) {
			response = new AsyncDbHandler.CommonResponse<Attach, String>(e);
		}
		return response;
	}

	/**
	 * Returns the row id of the login's content whose _id equals the params value; it throws
	 * SQLException when no row matches.
	 */
	private int findContentRowId(Dao<MailMessageContent, Integer> mmcDao)
			throws SQLException, InterruptedException, IllegalStateException {
		final String login = getParams().getTag();
		final MailMessageContent messageContent =
				mmcDao.queryBuilder().where().eq("_id", getParams().getValue())
						.and().eq("account", login).queryForFirst();
		if (messageContent != null) {
			return messageContent.getRowId();
		}
		throw new SQLException("Can`t find MailMessageContent for mailId = " + getParams().getValue() + ", account = " + getParams().getTag());
	}
}
