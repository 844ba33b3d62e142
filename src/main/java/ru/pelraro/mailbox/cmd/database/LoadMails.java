/*
 * Counts one page of a folder's messages for an account on the DATABASE pool. request first reads
 * the folder's lastMessageId through the MailBoxFolder DAO. It then queries messages by folder and
 * account, newest _id first, bounded below by that id when one exists. The response holds the
 * number of rows in the page, not the rows. A use-case event is logged unless the context is a
 * NullContextWrapper.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.mailapp.analytics.MailListUseCase;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "DATABASE")
@LogConfig(logTag = "LoadMails", logLevel = Level.D)
public class LoadMails
		extends
			AbstractDaoCommand<LoadMailsParams<Long>, MailMessage, Integer> {

	public LoadMails(Context context, LoadMailsParams<Long> params) {
		super(context, MailMessage.class, params);
	}

	@Override
    @UseCaseAnalytics
	public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(
			Dao<MailMessage, Integer> dao) throws SQLException {
		QueryBuilder<MailMessage, Integer> builder = dao.queryBuilder();
		String lastMessageId = findLastMessageId();
        // Descending _id with limit and offset selects one page; for example, limit 20 with offset
        // 40 gives the 41st to 60th rows.
        builder.orderBy("_id", false)
		       .limit(Long.valueOf(getParams().getLimit())).offset(Long.valueOf(getParams().getOffset()));
		Where<MailMessage, Integer> where = builder.where()
		    .eq("mFolder", getParams().getContainerId())
		    .and().eq("account", getParams().getAccount());
		// Without a stored last message id, the page has no lower bound on _id.
		if (lastMessageId != null) {
            where.and().ge("_id", lastMessageId);
		}

		AsyncDbHandler.CommonResponse<MailMessage, Integer> response = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(
		        dao.query(builder.prepare()).size());

		Context context = getContext();
		if (!(context instanceof NullContextWrapper)) {
			AnalyticsHolder.getLogger(context).logUseCase(MailListUseCase.LOADMAILS_ONCOMPLETE, String.valueOf(""));
		}
		return response;
	}

	/**
	 * Returns null when no folder matches the container id and account; otherwise returns the
	 * first match's lastMessageId, which may itself be null.
	 */
	private String findLastMessageId() throws SQLException {
		Dao<MailBoxFolder, Integer> folderDao = getDao(MailBoxFolder.class);
		QueryBuilder<MailBoxFolder, Integer> rollbackQuery = folderDao
				.queryBuilder();
		rollbackQuery
				.where()
				.eq("_id", getParams().getContainerId())
				.and()
				.eq("account",
						getParams().getAccount());
		List<MailBoxFolder> list = rollbackQuery.query();
		return list == null || list.size() == 0 ? null : list.get(0)
				.getLastMessageId();
	}
}
