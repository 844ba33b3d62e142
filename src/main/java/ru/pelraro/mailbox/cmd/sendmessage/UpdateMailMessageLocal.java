/*
 * Sets two boolean flags for one message in the local ORMLite database. One update sets a column
 * on the message row, a second sets another column on the matching thread representations, and the
 * two row counts are returned together. Subclasses only choose the two column names; the params
 * give the message id as value and the account as tag.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "UpdateMailMessageLocal")
public abstract class UpdateMailMessageLocal extends AbstractDaoCommand<AccountIdParams<String>, MailMessage, String> {

    // Selects the thread representations of the message's thread that lie in the message's folder
    private static String buildThreadSelectionQuery(String idValue, String accountValue) {
        // The template uses readable placeholders (view., thread. and msg. prefixes plus the two
        // Value markers), which the replace calls below turn into real table names, column names
        // and values.
        String query = " view.thread_row_id IN "
                + "        ( SELECT thread.row_id FROM thread.table WHERE thread.account = 'accountValue' AND thread.server_id IN "
                + "            ( SELECT msg.thread_id FROM msg.table "
                + "                WHERE msg.server_id = 'msgIdValue' AND msg.account = 'accountValue') )"
                + "  AND view.folder_id IN "
                + "  ( SELECT msg.folder_id FROM msg.table "
                + "       WHERE msg.server_id = 'msgIdValue' AND msg.account = 'accountValue') ";
        // Names are rewritten before the values are inserted, so an id or account that contains a
        // placeholder such as msg.table is not itself rewritten.
        query = query.replace("view.folder_id", "folder_id");
        query = query.replace("view.thread_row_id", "mail_thread");
        query = query.replace("thread.row_id", "id");
        query = query.replace("thread.table", "mail_thread");
        query = query.replace("thread.account", "account");
        query = query.replace("thread.server_id", "_id");
        query = query.replace("msg.thread_id", "mail_thread_id");
        query = query.replace("msg.table", "mail_message");
        query = query.replace("msg.server_id", "_id");
        query = query.replace("msg.account", "account");
        query = query.replace("msg.folder_id", "mFolder");
        // values are placed inside SQL string literals, so single quotes are doubled
        query = query.replace("msgIdValue", idValue.replace("'", "''"));
        query = query.replace("accountValue", accountValue.replace("'", "''"));
        return query;
    }

    public UpdateMailMessageLocal(Context context, AccountIdParams<String> tAccountIdParams) {
        super(context, MailMessage.class, tAccountIdParams);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage, String> dao) throws SQLException {
        // Example: one message row plus two thread representation rows updated gives a response
        // count of 3; zero means nothing matched.
        int updated = updateMessageFlag(dao) +
                updateThreadFlag();
        return new AsyncDbHandler.CommonResponse<>(updated);
    }

    private int updateMessageFlag(Dao<MailMessage, String> dao) throws SQLException {
        final UpdateBuilder<MailMessage, String> builder = dao.updateBuilder();
        // Matches on both account and server id, so a message with the same id in another account
        // is left unchanged.
        builder.updateColumnValue(getRepliedColumn(), true).where()
                .eq("account", getParams().getTag())
                .and()
                .eq("_id", getParams().getValue());
        return builder.update();
    }

    private int updateThreadFlag() throws SQLException {
        // Uses a separate DAO for MailThreadRepresentation, because the passed dao only covers
        // MailMessage; the selection is raw SQL because it needs nested subqueries.
        final UpdateBuilder builder = getDao(MailThreadRepresentation.class).updateBuilder();
        String selectionQuery = buildThreadSelectionQuery(getParams().getValue(), getParams().getTag());
        builder.updateColumnValue(getReplyColumn(), true).where().raw(selectionQuery);
        return builder.update();
    }

    /**
     * Column set on the message row; getReplyColumn names the column set on the thread
     * representation rows.
     */
    abstract String getRepliedColumn();

    abstract String getReplyColumn();
}
