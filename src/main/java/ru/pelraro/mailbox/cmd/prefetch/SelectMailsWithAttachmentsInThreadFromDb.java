/*
 * Narrows the thread message query to messages that have attachments and are in folders whose
 * access_type is 0. The folder condition is a subquery built from a folder DAO obtained once in
 * the constructor.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

public class SelectMailsWithAttachmentsInThreadFromDb extends SelectMessagesInThreadDbCmd {
	private Dao<MailBoxFolder, Integer> folderDao;

	SelectMailsWithAttachmentsInThreadFromDb(Context context, Params params) {
		super(context, params);
		folderDao = getDao(MailBoxFolder.class);
	}

	@Override
	protected void applyFilter(Where<MailMessage, String> where) throws SQLException {
		// The parent's thread conditions come first, and the attachment and folder conditions are
		// ANDed onto them.
		super.applyFilter(where);
		where.and().eq("has_attach", Boolean.TRUE).and().in("mFolder",
				buildAccessibleFoldersQuery());
	}

	private QueryBuilder<MailBoxFolder, Integer> buildAccessibleFoldersQuery() throws SQLException {
		QueryBuilder<MailBoxFolder, Integer> folderSubQueryBuilder = folderDao.queryBuilder();
		folderSubQueryBuilder.selectColumns("_id");
		// Only the _id column of matching folders feeds the IN clause on mFolder.
		folderSubQueryBuilder.setWhere(folderSubQueryBuilder.where().eq("access_type", 0));

		return folderSubQueryBuilder;
	}

}
