/*
 * Groups the work of marking mails. One constructor builds a sync: it selects changed messages,
 * and each chunk added queues a server mark command followed by commands that clear the matching
 * change bits in the database. The other constructor marks messages locally through a database
 * command, which saves undo information and moves folder and thread counters. acceptsCommand
 * decides whose status counts: chunk mark commands through the parent, plus the local database
 * command.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.database.BaseThreadsAndMailsDbCmd;
import ru.pelraro.mailbox.cmd.database.ClearMessagesChangesFlagCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.server.AbstractMoveMessageToFolder;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "MarkMailsCmd")
public class MarkMailsCommand extends AbstractMoveMessageToFolder<BaseCommand<?, ? extends CommandStatus<?>>> {

    private Map<MarkOperation, List<String>> markOperations = null;

    public MarkMailsCommand(Context context, MailboxContext mailbox, boolean isManualSync) {
        super(context, mailbox, isManualSync);
        SelectChangedMailsCommand.Params params = new SelectChangedMailsCommand.Params(getMailboxContext(), 0, 1);
        addCommand(new SelectChangedMailsCommand(getContext(), params));
    }

    /**
     * Marks messages locally (read, unread, flag, unflag) for the editor; the sync above sends the
     * marks to the server later. The result is OK with the undo information of the rows changed.
     */
    public MarkMailsCommand(Context context, MailboxContext mailbox, MarkOperation operation, String[] ids) {
        super(context, mailbox, false);
        // The local mark runs inside a folder access command, which is why acceptsCommand also
        // accepts that type.
        DatabaseFolderAccessCommand local = new DatabaseFolderAccessCommand(context, mailbox);
        local.addCommand(new MarkMessagesDbCmd(context, new MarkMessagesDbCmd.Params(
                mailbox.getProfile().getLogin(), operation, ids)));
        addCommand(local);
    }

    /**
     * The status of the local mark is the result of a local mark.
     */
    @Override
    protected boolean acceptsCommand(BaseCommand<?, ?> command) {
        return command instanceof DatabaseFolderAccessCommand || super.acceptsCommand(command);
    }

    @Override
    protected boolean isChunkCommand(BaseCommand command) {
        // Subclasses of MarkMessageCommand count as chunk commands too.
        return MarkMessageCommand.class.isAssignableFrom(command.getClass());
    }

    @Override
    protected MarkMessageCommand createChunkCommand(MailMessage... mails) {
        MarkMessageCommand.Params.Builder builder = MarkMessageCommand.Params.getBuilder();
        for (MailMessage e : mails) {
            // Each message contributes its pending changes, and build groups the ids by mark
            // operation.
            builder.applyChanges(e);
        }
        // Kept in a field because addChunkCommand reads it after the parent has called this
        // method. It holds only the map of the most recent chunk.
        markOperations = builder.build();

        return new MarkMessageCommand(getContext(), new MarkMessageCommand.Params(getMailboxContext(), markOperations));
    }

    @Override
    protected void addChunkCommand(MailMessage... mails) {
        // This call reaches createChunkCommand, which sets markOperations, so it must come before
        // the loop. The clear commands are then queued behind the mark command of the same chunk.
        super.addChunkCommand(mails);
        // после команды отметки писем снимаем в БД флаги изменений этих писем
        for (Map.Entry<MarkOperation, List<String>> entry : markOperations.entrySet()) {
            List<String> values = entry.getValue();
            // Operations with no ids get no clear command.
            if (values != null && !values.isEmpty() ) {
                String[] ids = values.toArray(new String[values.size()]);
                // Each clear command gets the bit index of its operation and the ids grouped under
                // that operation.
                ClearMessagesChangesFlagCommand.Params clearT = new ClearMessagesChangesFlagCommand.Params(getMailboxContext(),
                        entry.getKey().getBitIndex(), ids);
                addCommand(new ClearMessagesChangesFlagCommand(getContext(), clearT));
            }
        }
    }


    /**
     * Sets the operation's field of the account's messages that don't have the value yet, marks
     * them changed for the sync, and moves the unread and flagged counts of their folders and
     * thread representations along.
     */
    @ExecutionPool(pool = "DATABASE")
    private static class MarkMessagesDbCmd extends BaseThreadsAndMailsDbCmd<MarkMessagesDbCmd.Params, MailMessage, Integer> {

        MarkMessagesDbCmd(Context context, Params params) {
            super(context, MailMessage.class, params);
        }

        @Override
        public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
            MarkOperation operation = getParams().operation;
            // The column to compare and set is looked up through the operation on a stub message.
            String field = operation.getMarkableFieldName(MailMessage.stub());
            QueryBuilder<MailMessage, Integer> changed = dao.queryBuilder();
            // Rows that already hold the target value are left out, so counters are not moved
            // twice for them. Example: marking three ids, one of which already has the value,
            // selects two rows.
            changed.where().eq(MailMessage.COL_NAME_ACCOUNT, getParams().login).and().in("_id", Arrays.asList(getParams().ids))
                    .and().ne(field, operation.getOperationResult());
            // Undo data is saved from the same query before any row changes, so it holds the old
            // values.
            saveUndo("mail_message", MailMessage.class, changed);
            CounterGroup counters = new CounterGroup();
            // A true target value adds 1 to the counters for each changed message, and false
            // subtracts 1.
            int delta = operation.getOperationResult() ? 1 : -1;
            int written = 0;
            for (MailMessage message : changed.query()) {
                operation.setValue(message);
                // The operation's bit is set in the local changes bitmask so that the sync picks
                // this message up later.
                message.setLocalChangesBitmask(new ChangesBitmask.Builder(message.getLocalChangesBitmask())
                        .setBit(operation.getBitIndex(), true).build().getValue());
                written += dao.update(message);
                // Messages without a thread id are counted under their own id.
                String threadId = message.getMailThreadId() != null ? message.getMailThreadId() : message.getId();
                // Unread operations move folder counters, and every other operation moves thread
                // counters.
                if (operation == MarkOperation.UNREAD_SET || operation == MarkOperation.UNREAD_UNSET) {
                    counters.getFolderCounter().adjust(threadId, message.getFolderId(), delta);
                } else {
                    counters.getThreadCounter().adjust(threadId, message.getFolderId(), delta);
                }
            }
            // written is the number of updated message rows plus whatever updateFolderCounters
            // returns.
            written += updateFolderCounters(counters, getParams().login);
            updateThreadsAndMails(counters, getParams().login);
            updateUnreadCount(getParams().login);
            return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(written, getUndoInfo());
        }

        static class Params {
            private final String login;
            private final MarkOperation operation;
            private final String[] ids;

            Params(String login, MarkOperation operation, String[] ids) {
                this.login = login;
                this.operation = operation;
                // Copied so that later changes to the caller's array do not alter these params or
                // their hash.
                this.ids = Arrays.copyOf(ids, ids.length);
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Params params = (Params) o;
                // login must be non-null. ids are compared by content.
                return login.equals(params.login) && operation == params.operation && Arrays.equals(ids, params.ids);
            }

            @Override
            public int hashCode() {
                return 31 * (31 * login.hashCode() + operation.hashCode()) + Arrays.hashCode(ids);
            }
        }
    }
}
