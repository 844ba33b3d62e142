/*
 * Counts the local changes of the current profile's login that have not yet been sent. It adds
 * messages of that account whose changes value is above zero to thread representations whose
 * changes value is not zero. A thread representation is only counted if its mail_thread is one of
 * the account's thread ids, which comes from a subquery. If any query throws SQLException, the
 * stack trace is printed and the result is 0.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "DATABASE")
@LogConfig(logTag = "SelectChangedMailsCommand", logLevel = Level.V)
public class SelectOfflineChangesCount extends AbstractDaoCommand<CommandParams, MailMessage, Integer> {
    public SelectOfflineChangesCount(Context context, CommandParams commandParams) {
        super(context, MailMessage.class, commandParams);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        try {
            String login = getParams().getMailboxContext().getProfile().getLogin();
            // The two counts are simply added; for example 3 changed messages and 2 changed
            // threads give 5.
            int count = countChangedMessages(dao, login) + countChangedThreads(login);
            return new AsyncDbHandler.CommonResponse<>(count);
        } catch (SQLException e) {
            e.printStackTrace();
            return new AsyncDbHandler.CommonResponse<>(0);
        }
    }

    /**
     * Thread representations carry no account column of their own here, so the account is matched
     * through the IN subquery on the MailThread table.
     */
    private int countChangedThreads(String login) throws SQLException {
        Dao<MailThreadRepresentation, ?> threadsDao = getDao(MailThreadRepresentation.class);
        return (int) threadsDao.queryBuilder()
                .where()
                .ne("changes", 0).and().in("mail_thread", buildThreadIdQuery(login))
                .countOf();
    }

    /**
     * Only the id column is selected because an IN subquery must return a single column; the
     * method is protected so subclasses can change which threads qualify.
     */
    protected QueryBuilder<MailThread, String> buildThreadIdQuery(String login) throws SQLException {
        QueryBuilder builder = getDao(MailThread.class).queryBuilder();
        builder.selectColumns("id").where().eq("account", login);
        return builder;
    }

    private int countChangedMessages(Dao<MailMessage, Integer> dao, String login) throws SQLException {
        // The long row count from the database is narrowed to int.
        return (int) dao.countOf(dao.queryBuilder().setCountOf(true).where().gt("changes", 0).and().eq("account", login).prepare());
    }

}
