/*
 * Base command for marking thread representations with a MarkOperation. Its own request does no
 * marking. It asks the operation in the params for a mark command built from the context, params
 * and MailboxContext, then runs that command on the same DAO. The protected helpers give
 * subclasses the representation and message DAOs and the representation query for the params
 * thread ids, account and folder.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Command for marking thread representation.
 * 
 * @see MarkOperation
 * 
 */
@LogConfig(logLevel = Level.V, logTag = "MarkThreadsDbCmd")
public class MarkThreadsDbCmd extends BaseThreadsDbCmd<MarkThreadsDbCmd.MarkParams> {

    /**
     * Handed to the operation's command factory in request; it comes from the application unless
     * passed to the three-argument constructor.
     */
    private final MailboxContext mailboxContext;

    public MarkThreadsDbCmd(Context context, MarkParams params) {
        // The application context must be a MailApplication; otherwise the cast throws
        // ClassCastException.
        this(context, params, ((MailApplication) context.getApplicationContext()).getMailboxContext());
    }

    public MarkThreadsDbCmd(Context context, MarkParams params, MailboxContext mailboxContext) {
        super(context, params);
        this.mailboxContext = mailboxContext;
    }

    protected MailboxContext getMailboxContext2() {
        return mailboxContext;
    }

	@Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(
            Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        return getParams().operation.getThreadRepresentationMarkCommand(getContext(), getParams(), mailboxContext).request(dao);
    }

	protected Dao<MailThreadRepresentation, Integer> getRepresentationDao() {
		return getDao(MailThreadRepresentation.class);
	}

	protected Dao<MailMessage, Integer> getMessageDao() {
		return getDao(MailMessage.class);
	};

	/**
	 * Builds a thread query from the params account and ids, then passes it with the params folder
	 * id to createRepresentationsQuery.
	 */
	protected QueryBuilder<MailThreadRepresentation, Integer> buildThreadQuery()
	        throws SQLException {
		QueryBuilder<MailThread, String> builder = createThreadsQuery(getParams().getAccount(),
				getParams().getIds());
		return createRepresentationsQuery(getParams().folderId, builder);
	}

    /**
     * Value object for one mark request: the operation, the thread ids, the account and the folder
     * id.
     */
    public static class MarkParams {
        private final MarkOperation operation;
        private final List<String> ids;
		private final String account;
		private final long folderId;
        
        public MarkParams(MarkOperation operation, List<String> ids, String account, long folderId) {
            this.operation = operation;
            this.ids = ids;
            this.account = account;
            this.folderId = folderId;
        }

		/**
		 * equals and hashCode dereference ids and account, so both must be non-null.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			final MarkParams that = (MarkParams) o;

			return operation == that.operation
					&& ids.equals(that.ids) && account.equals(that.account)
					&& folderId == that.folderId;
		}

		@Override
		public int hashCode() {
			int result = operation.hashCode();
			result = 31 * result + ids.hashCode();
			result = 31 * result + account.hashCode();
			// Folds the long into an int by xoring its two halves; for example, folderId 2^32+1
			// folds to 0.
			result = 31 * result + (int) (folderId ^ (folderId >>> 32));
			return result;
		}

		public long getFolderId() {
			return folderId;
		}

		public String getAccount() {
			return account;
		}

		public MarkOperation getOperation() {
			return operation;
		}

		public List<String> getIds() {
			return ids;
		}
	}
}
