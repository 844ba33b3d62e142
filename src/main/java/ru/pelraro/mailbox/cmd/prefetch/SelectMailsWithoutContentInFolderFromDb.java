/*
 * Selects up to 20 of the profile login's newest messages, by _id, that have no content and are in
 * the folder fixed at construction.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

class SelectMailsWithoutContentInFolderFromDb extends SelectMailHeadersCmd {
	private final long folderId;

	SelectMailsWithoutContentInFolderFromDb(Context context, final MailboxContext mailboxContext, long folderId) {
		super(context, new Params(mailboxContext.getProfile().getLogin(), 20L));
		this.folderId = folderId;
	}

	/**
	 * SelectMailHeadersCmd appends the account and limit subquery after these two conditions.
	 */
	@Override
	protected void applyFilter(Where<MailMessage, Integer> where) throws SQLException {
		where.eq("has_content", false).and().eq("mFolder", folderId);
	}
}
