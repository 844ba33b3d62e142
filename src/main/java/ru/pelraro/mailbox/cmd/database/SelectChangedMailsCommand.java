/*
 * Selects the current account's mail messages whose changes column shares at least one bit with a
 * bitmask built from the bits given to Params. The matches are packed into a ChangedMailsResult
 * that holds the messages and their ids. request builds one Where from the account login match,
 * any clauses added by the applyExtraFilter hook, and a raw bitwise test. The command runs on the
 * DATABASE execution pool.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "DATABASE")
@LogConfig(logLevel = Level.V, logTag = "SelectChangedMailsCommand")
public class SelectChangedMailsCommand extends AbstractDaoCommand<SelectChangedMailsCommand.Params, MailMessage, Integer> {

    public SelectChangedMailsCommand(Context context, Params params) {
        super(context, MailMessage.class, params);
    }
    
    /**
     * Hook for subclasses to add conditions to the same Where, after the account match and before
     * the changes test. The default adds nothing.
     */
    protected void applyExtraFilter(Where<MailMessage, Integer> where) throws SQLException {
    }

    /**
     * With a bitmask value of 6 this yields "(changes & 6) != 0", which matches rows where the bit
     * of value 2 or the bit of value 4 is set.
     */
    private String buildChangesCondition() {
        return String.format("(%s & %d) != 0", "changes", getParams().getBitmask().getValue());
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        List<MailMessage> allResults = new ArrayList<>();
        String changedExpression = buildChangesCondition();
        QueryBuilder<MailMessage, Integer> builder = dao.queryBuilder();
        Where<MailMessage, Integer> where = builder.where();
        where.eq("account", getParams().getMailboxContext().getProfile().getLogin());
        applyExtraFilter(where);
        where.and().raw(changedExpression);
        allResults.addAll(builder.query());

        return new AsyncDbHandler.CommonResponse<>(new ChangedMailsResult(allResults));
    }

    public static class ChangedMailsResult {
        private final List<String> ids;
        private final List<MailMessage> messages;

        /**
         * Wraps the messages in an unmodifiable view and builds the ids in the same order, so
         * getIds().get(i) belongs to getMessages().get(i).
         */
        public ChangedMailsResult(List<MailMessage> messages) {
            this.messages = Collections.unmodifiableList(messages);
            List<String> idList = new ArrayList<>();
            for (MailMessage message : this.messages) {
                idList.add(message.getId());
            }
            this.ids = Collections.unmodifiableList(idList);
        }

        public List<String> getIds() {
            return ids;
        }

        public List<MailMessage> getMessages() {
            return messages;
        }
    }

    public static class Params extends CommandParams {

        private final ChangesBitmask mBitmask;

        public Params(MailboxContext mailboxContext, int... changedBits) {
            super(mailboxContext);
            // Every bit passed in is switched on in the mask.
            mBitmask = new ChangesBitmask.Builder().setBits(changedBits, true).build();
        }

        public ChangesBitmask getBitmask() {
            return mBitmask;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Equality also requires the base CommandParams to match, and hashCode mixes in the
            // base hash the same way.
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            return mBitmask.equals(params.mBitmask);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + mBitmask.hashCode();
            return result;
        }
    }
}
