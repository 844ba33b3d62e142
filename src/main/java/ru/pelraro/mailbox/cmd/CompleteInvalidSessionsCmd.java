/*
 * Logs out sessions that the local database marks as invalid. The constructor queues a query for
 * those sessions. When that query finishes with an OK status, onExecuteCommand appends one
 * LogoutDeleteSessionCommand per returned session, keyed by its cookie value. The logout commands
 * are therefore queued behind the query within the same composite.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.SelectInvalidSessionsCmd;
import ru.pelraro.mailbox.cmd.server.LogoutDeleteSessionCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CompleteInvalidSessionsCmd")
public class CompleteInvalidSessionsCmd extends CompositeCommand {

    private final Context context;

    public CompleteInvalidSessionsCmd(Context context) {
        super();
        this.context = context;
        addCommand(new SelectInvalidSessionsCmd(context));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(BaseCommand<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // A failed query adds nothing, and an empty session list adds no logout commands.
        if (cmd instanceof SelectInvalidSessionsCmd && AbstractDaoCommand.statusOK(result)) {
            @SuppressWarnings({ "unchecked" })
            List<Session> invalidSessions = (List<Session>) ((AsyncDbHandler.CommonResponse) result).getList();
            for (Session s : invalidSessions) {
                addCommand(new LogoutDeleteSessionCommand(context, s.getCookieValue()));
            }
        }
        return result;
    }
}
