/*
 * Defines four mark operations. Each pairs a target value for a message's unread or flagged state
 * with a factory for the thread-level database command. Each constant holds a marker that compares
 * the current value on a MarkableMailCommand with the constant's fixed target and writes it only
 * when they differ. The constant's factory is reached through getThreadRepresentationMarkCommand.
 * The set and unset operations of one state share a bit index, 0 for unread and 1 for flag, and
 * differ in the target value and the factory.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Keep;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.database.MarkFlagThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.MarkReadThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.MarkThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.MarkUnFlagThreadsDbCmd;
import ru.pelraro.mailbox.content.MailboxContext;

public enum MarkOperation {

    /**
     * UNREAD_SET targets unread true and UNREAD_UNSET targets false. Both read factories build a
     * MarkReadThreadsDbCmd from only the context and params, so anything that tells the two apart
     * at thread level must travel in the params.
     */
    UNREAD_SET("Unread", "set", 0, new ReadEntityMarker() {
        @Override
        protected boolean getOperationResult() {
            return true;
        }
    }, new SetReadCommandFactory()), UNREAD_UNSET("Read", "unset", 0, new ReadEntityMarker() {
        @Override
        protected boolean getOperationResult() {
            return false;
        }
    }, new UnsetReadCommandFactory()),
    FLAG_SET("Flag", "set", 1, new FlagEntityMarker() {
        @Override
        protected boolean getOperationResult() {
            return true;
        }
    }, new FlagCommandFactory())
    , FLAG_UNSET("Unflag", "unset", 1, new FlagEntityMarker() {
        @Override
        protected boolean getOperationResult() {
            return false;
        }
    }, new UnflagCommandFactory());

    /**
     * Builds the thread-level database command for one operation; an implementation may ignore
     * mailboxContext.
     */
    public static interface ThreadsCommandFactory {
        MarkThreadsDbCmd createCommand(Context context, MailboxContext mailboxContext, MarkThreadsDbCmd.MarkParams params);
    }

    private static abstract class ReadEntityMarker extends EntityMarker {
        @Override
        protected String getMarkableFieldName(MarkableMailCommand command) {
            return command.getReadMarkableFieldName();
        }

        @Override
        protected void setValueInternal(MarkableMailCommand command) {
            command.setUnread(getOperationResult());
        }

        @Override
        protected boolean needChangeValue(MarkableMailCommand command) {
            // XOR is true only when the current unread value differs from the target. For
            // UNREAD_SET on a message that is already unread, true ^ true gives false, so nothing
            // is written.
            return command.isUnread() ^ getOperationResult();
        }
    }

    private static abstract class FlagEntityMarker extends EntityMarker {
        @Override
        protected void setValueInternal(MarkableMailCommand command) {
            command.setFlagged(getOperationResult());
        }

        @Override
        protected String getMarkableFieldName(MarkableMailCommand command) {
            return command.getFlagMarkableFieldName();
        }

        @Override
        protected boolean needChangeValue(MarkableMailCommand command) {
            // Same XOR rule as the read marker, applied to the flagged value: for FLAG_UNSET on an
            // unflagged message, false ^ false gives false.
            return command.isFlagged() ^ getOperationResult();
        }
    }

    private static abstract class EntityMarker implements Serializable {
        /**
         * Returns whether a change was made, so callers can tell a no-op from a real update;
         * setValueInternal runs only after needChangeValue returned true.
         */
        public boolean setValue(MarkableMailCommand command) {
            boolean needChangeValue = needChangeValue(command);
            if (needChangeValue) {
                setValueInternal(command);
            }
            return needChangeValue;
        }

        protected abstract String getMarkableFieldName(MarkableMailCommand command);

        protected abstract void setValueInternal(MarkableMailCommand command);

        protected abstract boolean getOperationResult();

        protected abstract boolean needChangeValue(MarkableMailCommand command);
    }

    //@formatter:off
    private static class SetReadCommandFactory implements ThreadsCommandFactory {
        @Override
        public MarkThreadsDbCmd createCommand(Context context, MailboxContext mailboxContext, MarkThreadsDbCmd.MarkParams params) {
            return new MarkReadThreadsDbCmd(context, params);
        }
    };

    private static class UnsetReadCommandFactory implements ThreadsCommandFactory {
        @Override
        public MarkThreadsDbCmd createCommand(Context context, MailboxContext mailboxContext, MarkThreadsDbCmd.MarkParams params) {
            return new MarkReadThreadsDbCmd(context, params);
        }
    };

    /**
     * Of the four factories, this is the only one that passes the MailboxContext on to its
     * command.
     */
    private static class UnflagCommandFactory implements ThreadsCommandFactory {
        @Override
        public MarkThreadsDbCmd createCommand(Context context, MailboxContext mailboxContext, MarkThreadsDbCmd.MarkParams params) {
            return new MarkUnFlagThreadsDbCmd(context, params, mailboxContext);
        }
    };

    private static class FlagCommandFactory implements ThreadsCommandFactory {

        @Override
        public MarkThreadsDbCmd createCommand(Context context, MailboxContext mailboxContext, MarkThreadsDbCmd.MarkParams params) {
            return new MarkFlagThreadsDbCmd(context, params);
        }
    };
    //@formatter:on

    private final String mNameForLogger;
    private final String method;
    /**
     * Set and unset of the same state carry the same value here, so the direction of the change
     * comes from getOperationResult, not from this index.
     */
    private final int bitIndex;
    private final EntityMarker mEntityMarker;
    private ThreadsCommandFactory markThreadsLazyCommand;

    private MarkOperation(String nameForLogger, String method, int bitIndex, EntityMarker worker, ThreadsCommandFactory threadsCommandFactory) {
        mNameForLogger = nameForLogger;
        this.method = method;
        this.bitIndex = bitIndex;
        mEntityMarker = worker;
        markThreadsLazyCommand = threadsCommandFactory;
    }

    @Keep
    public String getNameForLogger() {
        return mNameForLogger;
    }

    public String getMethod() {
        return method;
    }

    public boolean setValue(MarkableMailCommand command) {
        return mEntityMarker.setValue(command);
    }

    public int getBitIndex() {
        return bitIndex;
    }

    /**
     * A check only; unlike setValue, it never writes to the command.
     */
    public boolean needChangeValue(MarkableMailCommand command) {
        return mEntityMarker.needChangeValue(command);
    }

    /**
     * Read operations return the command's read field name and flag operations its flag field
     * name.
     */
    public String getMarkableFieldName(MarkableMailCommand command) {
        return mEntityMarker.getMarkableFieldName(command);
    }

    public boolean getOperationResult() {
        return mEntityMarker.getOperationResult();
    }

    /**
     * Delegates to the factory given to the constant; note that this method takes mailboxContext
     * last while the factory takes it second.
     */
    public MarkThreadsDbCmd getThreadRepresentationMarkCommand(Context context, MarkThreadsDbCmd.MarkParams params, MailboxContext mailboxContext) {
        return markThreadsLazyCommand.createCommand(context, mailboxContext, params);
    }
}
