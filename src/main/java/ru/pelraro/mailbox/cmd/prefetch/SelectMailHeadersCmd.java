/*
 * Base query on the database pool for one account's message headers, limited in number. A subquery
 * picks the ids of the login's newest messages by descending _id, up to the limit. The outer query
 * keeps only those that also pass the subclass's applyFilter conditions. Errors give an empty list
 * rather than a failed response.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "DATABASE")
@LogConfig(logTag = "SelectMailHeadersCmd", logLevel = Level.D)
public abstract class SelectMailHeadersCmd extends AbstractDaoCommand<SelectMailHeadersCmd.Params, MailMessage, Integer> {
	public SelectMailHeadersCmd(Context context, Params params) {
		super(context, MailMessage.class, params);
	}

	@Override
	public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(final Dao<MailMessage, Integer> dao)
			throws SQLException {
		List<MailMessage> mails = new LinkedList<MailMessage>();
		try {
			final QueryBuilder<MailMessage, Integer> queryBuilder = dao.queryBuilder();
			final QueryBuilder<MailMessage, Integer> subQueryBuilder = dao.queryBuilder();
			// Example: with a limit of 20 and 100 stored messages, the 20 with the highest _id are
			// candidates; if only 3 of them pass the filter, 3 are returned.
			subQueryBuilder.selectColumns("id").limit(getParams().getLimit()).orderBy("_id", false).where()
					.eq("account", getParams().getLogin());
			Where<MailMessage, Integer> where = queryBuilder.where();
			// applyFilter must leave a complete condition, because and() is appended to it
			// straight away.
			applyFilter(where);
			where.and().in("id", subQueryBuilder);
			final List<MailMessage> messages = queryBuilder.query();
			mails.addAll(messages);
		} catch (SQLException | IllegalStateException ignored) {
		}
		// The list is unmodifiable, so callers copy it before sorting or removing entries.
		return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(Collections.unmodifiableList(mails));
	}

	/**
	 * Adds subclass conditions to the outer query.
	 */
	protected abstract void applyFilter(Where<MailMessage, Integer> where) throws SQLException;

	/**
	 * Login and limit for the query; equality and hashing cover both fields, and either field may
	 * be null.
	 */
	public static class Params {
		private final String login;
		private final Long limit;

		public Params(String login, Long limit) {
			this.login = login;
			this.limit = limit;
		}

		public String getLogin() {
			return login;
		}

		public Long getLimit() {
			return limit;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Params)) {
				return false;
			}

			Params params = (Params) o;

			if (login != null ? !login.equals(params.login) : params.login != null) {
				return false;
			}
			// True when both limits are null or both are equal.
			return !(limit != null ? !limit.equals(params.limit) : params.limit != null);
		}

		@Override
		public int hashCode() {
			int result = login != null ? login.hashCode() : 0;
			result = 31 * result + (limit != null ? limit.hashCode() : 0);
			return result;
		}
	}
}
