package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Selects, among the newest messages of the account, those with attachments that lie in folders
 * the user may open (access_type 0), whose attachments the prefetch loads.
 */
class SelectMailsWithAttachmentsFromDb extends SelectMailHeadersCmd {

    SelectMailsWithAttachmentsFromDb(Context context, MailboxContext mailboxContext) {
        super(context, new Params(mailboxContext.getProfile().getLogin(), 20L));
    }

    @Override
    protected void applyFilter(Where<MailMessage, Integer> where) throws SQLException {
        QueryBuilder<MailBoxFolder, Integer> accessibleFolders = getDao(MailBoxFolder.class).queryBuilder();
        accessibleFolders.selectColumns("_id").where().eq("access_type", 0);
        where.eq("has_attach", Boolean.TRUE).and().in("mFolder", accessibleFolders);
    }
}
