/*
 * Loads one page of the messages in a thread, given by the params container id, for one account.
 * Messages are sorted by _id descending and paged with the params limit and offset. Those whose
 * mFolder equals any of four fixed values are excluded. The response carries the list together
 * with its size.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

public class LoadThreadMessages
		extends
			AbstractDaoCommand<LoadMailsParams<String>, MailMessage, Integer> {

	public LoadThreadMessages(Context context, LoadMailsParams<String> params) {
		super(context, MailMessage.class, params);
	}

	@Override
	public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(
			Dao<MailMessage, Integer> daoType) throws SQLException {
		QueryBuilder<MailMessage, Integer> builder = daoType.queryBuilder();
		// messages in these folders are left out of the thread
		builder.orderBy("_id", false)
				.limit(Long.valueOf(getParams().getLimit())).offset(Long.valueOf(getParams().getOffset()))
				.where()
				.eq("mail_thread_id", getParams().getContainerId())
				.and()
				.eq("account", getParams().getAccount())
				.and()
				.ne("mFolder", 500002L)
				.and()
				.ne("mFolder", 950L)
				.and()
                .ne("mFolder", 500001L)
                .and()
                .ne("mFolder", 500009L);

		// The size passed on is the size of this page after limit and exclusions, not the thread's
		// total message count.
		List<MailMessage> list = daoType.query(builder.prepare());
		return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(list, list.size(), null);
	}

}
