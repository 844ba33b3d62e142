/*
 * Lists an account's folders that hold at least one message with bit 4 of changes set. When any
 * message has mFolder -1, a placeholder folder with id -1 is added. A correlated subquery on
 * mail_message, linked by folder._id = mail_message.mFolder, drives an EXISTS test for each
 * folder.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

public class SelectFoldersWithMoveFlagCommand extends AbstractDaoCommand<String, MailBoxFolder, Long> {

    public SelectFoldersWithMoveFlagCommand(Context context, String accountName) {
        super(context, MailBoxFolder.class, accountName);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Long> request(Dao<MailBoxFolder, Long> dao) throws SQLException {
        // 1 << 4 is 16, so a changes value of 18 matches and a value of 8 does not.
        String selectMailMessages = String.format("(%s.%s & (1 << %s)) != 0", "mail_message", "changes", 4);
        String linkMailMessages = String.format("%s.%s = %s.%s", "folder", "_id", "mail_message", "mFolder");
        QueryBuilder<MailMessage, Integer> messagesQueryBuilder = getDao(MailMessage.class).queryBuilder();
        messagesQueryBuilder.where()
                .eq("account", getParams())
                .and().raw(selectMailMessages)
                .and().raw(linkMailMessages)
                .prepare();

        List<MailBoxFolder> result = dao.queryBuilder().where()
                .eq("account", getParams())
                .and()
                .exists(messagesQueryBuilder)
                .query();
        if (hasOrphanMessages()) {
            // The query result is copied into a new list before the placeholder is appended.
            result = new ArrayList<>(result);
            result.add(createPlaceholderFolder());
        }
        return new AsyncDbHandler.CommonResponse<>(result);
    }

    /**
     * Looks for any message with mFolder -1, across all accounts and regardless of its change
     * bits.
     */
    private boolean hasOrphanMessages() throws SQLException {
        return getDao(MailMessage.class).queryBuilder().where().eq("mFolder", -1L).queryForFirst() != null;
    }

    private MailBoxFolder createPlaceholderFolder() {
        MailBoxFolder folder = new MailBoxFolder();
        folder.setId(-1L);
        folder.setAccountName(getParams());
        return folder;
    }
}
