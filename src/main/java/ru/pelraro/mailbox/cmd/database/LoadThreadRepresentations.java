/*
 * Loads one page of thread representations for the folder given as the params container id. It
 * keeps only those whose mail_thread appears in a subquery of the account's MailThread ids, so the
 * account is checked on the thread table rather than on the representation rows.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Command for loading {@link MailThreadRepresentation}
 */
public class LoadThreadRepresentations
		extends
			AbstractDaoCommand<LoadMailsParams<Long>, MailThreadRepresentation, Integer> {

	public LoadThreadRepresentations(Context context,
			LoadMailsParams<Long> params) {
		super(context, MailThreadRepresentation.class, params);
	}

	@Override
	public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(
			Dao<MailThreadRepresentation, Integer> daoType) throws SQLException {
		// Subquery selecting the id column of every thread in the params account; it feeds the IN
		// condition on mail_thread below.
		QueryBuilder threadQuery = getDao(MailThread.class).queryBuilder();
		threadQuery.selectColumns("id")
				.where()
				.eq("account", getParams().getAccount());
		QueryBuilder<MailThreadRepresentation, Integer> builder = daoType.queryBuilder();
		// Sorted by the last column descending before paging, so the offset counts rows in that
		// order; for example, offset 0 with limit 50 gives the first 50.
		builder.orderBy("last", false)
				.limit(Long.valueOf(getParams().getLimit()))
				.offset(Long.valueOf(getParams().getOffset()))
				.where()
				.eq("folder_id", getParams().getContainerId())
				.and()
                .in("mail_thread", threadQuery);
		List<MailThreadRepresentation> list = daoType.query(builder.prepare());
		return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(list,
				list.size(), null);
	}
}
