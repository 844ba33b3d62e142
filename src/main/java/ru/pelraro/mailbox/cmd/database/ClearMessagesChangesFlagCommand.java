/*
 * Clears selected change-type bits in the local changes bitmask of chosen mail messages that
 * belong to one account. Params turns the change types into a single mask once, at construction:
 * it sets those bits and then inverts them. request loads the matching messages, merges that mask
 * into each message's bitmask through ChangesBitmask.applyTo, and writes each message back. The
 * response carries the summed update count.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "DATABASE")
@LogConfig(logTag = "ClearMessagesChangesFlagCommand", logLevel = Level.D)
public class ClearMessagesChangesFlagCommand extends AbstractDaoCommand<ClearMessagesChangesFlagCommand.Params, MailMessage, Integer> {

    public ClearMessagesChangesFlagCommand(Context context, Params params) {
        super(context, MailMessage.class, params);
    }

    /**
     * Filters by both the id list and the account login, so an id that belongs to another account
     * is not touched. Messages are then updated one by one, and the count is the sum of the
     * dao.update results. For example, three matched messages that are each updated once give 3.
     */
    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        int rowsAffected = 0;
        // The cast passes the id array as the varargs array itself, so each id becomes a separate
        // value in the IN list.
        List<MailMessage> messages = dao.queryBuilder().where().
                in("_id", (Object[]) getParams().getMessageIds()).
                and().eq("account", getParams().getMailboxContext().getProfile().getLogin()).query();
        // The mask is built once in Params and reused for every message, so no per-row work goes
        // into building it.
        ChangesBitmask levelChanges = getParams().getChangesBitmask();
        for (MailMessage message : messages) {
            // Reads the current bitmask, merges the mask into it, and stores the result on the
            // entity. Nothing is persisted until the update on the next line.
            message.setLocalChangesBitmask(levelChanges.applyTo(message.getLocalChangesBitmask()));
            rowsAffected += dao.update(message);
        }
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(rowsAffected);
    }

    /**
     * An immutable value object used as the command's parameters. Its equals and hashCode let two
     * commands with the same inputs compare as equal.
     */
    public static class Params {
        private final MailboxContext mailboxContext;
        private final String[] messageIds;
        private final ChangesBitmask changesBitmask;

        /**
         * Wraps the single change type in a one-element array and delegates, so both constructors
         * build the mask the same way.
         */
        public Params(MailboxContext mailboxContext, int changesType, String[] messageIds) {
            this(mailboxContext, new int[]{changesType}, messageIds);
        }

        public Params(MailboxContext mailboxContext, int[] changesTypes, String[] messageIds) {
            this.mailboxContext = mailboxContext;
            // Copies the caller's array, so later edits to it do not change this object. A null
            // array throws NullPointerException when its length is read.
            this.messageIds = Arrays.copyOf(messageIds, messageIds.length);
            this.changesBitmask = new ChangesBitmask.Builder().setBits(changesTypes, true).invert().build();
        }

        public ChangesBitmask getChangesBitmask() {
            return changesBitmask;
        }

        public MailboxContext getMailboxContext() {
            return mailboxContext;
        }

        /**
         * Returns a fresh copy each time, so callers cannot alter the stored ids.
         */
        public String[] getMessageIds() {
            return Arrays.copyOf(messageIds, messageIds.length);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Params params = (Params) o;

            // Arrays.equals depends on order, so ids {"a","b"} and {"b","a"} make two Params
            // unequal.
            if (!Arrays.equals(messageIds, params.messageIds)) {
                return false;
            }
            if (!changesBitmask.equals(params.changesBitmask)) {
                return false;
            }
            if (!mailboxContext.equals(params.mailboxContext)) {
                return false;
            }

            return true;
        }

        /**
         * Combines the same three fields that equals compares, using the usual multiply-by-31
         * scheme, so equal Params give equal hashes.
         */
        @Override
        public int hashCode() {
            int result = Arrays.hashCode(messageIds);
            result = 31 * result + changesBitmask.hashCode();
            result = 31 * result + mailboxContext.hashCode();
            return result;
        }
    }
}
