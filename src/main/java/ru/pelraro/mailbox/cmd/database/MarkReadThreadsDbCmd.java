/*
 * Applies a read-state mark operation to the representations of the params threads in the params
 * folder. For each representation, computeDelta changes the underlying messages. adjustUnreadDelta
 * and signedDelta turn that into a change of the unread count, and applyUnreadDelta applies it.
 * When the count moves, the operation's bit is set in the local changes bitmask. Folder counter
 * changes are gathered in a CounterGroup, applied once after the loop, and then the account is
 * notified.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CounterGroup;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class MarkReadThreadsDbCmd extends MarkThreadsDbCmd {

	public MarkReadThreadsDbCmd(Context context, MarkParams params) {
		super(context, params);
	}

	@Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(
			Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
		MarkOperation operation = getParams().getOperation();
		CounterGroup group = new CounterGroup();
		QueryBuilder<MailThreadRepresentation, Integer> representationQuery = buildRepresentationQuery(dao);
		// saveUndo receives the same query the loop reads and is called before any row is changed.
		saveUndo("mail_thread_representation", MailThreadRepresentation.class, representationQuery);
		int affectedEntries = 0;
		for (MailThreadRepresentation representation : representationQuery.query()) {
			int diff = computeDelta(representation);
			int delta = adjustUnreadDelta(representation, diff);
			// The bitmask is touched only when the unread count actually moved; a signed delta of
			// 0 leaves both unchanged.
			if (applyUnreadDelta(representation, signedDelta(delta))) {
				representation.setLocalChangesBitmask(
					new ChangesBitmask
						.Builder(representation.getLocalChangesBitmask())
						.setBit(operation.getBitIndex(), true)
						.build()
						.getValue()
				);
			}
			affectedEntries += diff;
			affectedEntries += getRepresentationDao().update(representation);
			// The folder counter gets the same signed delta as the representation, keyed by thread
			// id and folder id.
			group.getFolderCounter().adjust(representation.getMailThread().getId(),
                    representation.getFolderId(), signedDelta(delta));
		}
		affectedEntries += applyCounters(group, getParams().getAccount());
		notifyAccountChanged(getParams().getAccount());
		return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(
				affectedEntries, getUndoInfo());
	}

	private QueryBuilder<MailThreadRepresentation, Integer> buildRepresentationQuery(
			Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
		QueryBuilder<MailThreadRepresentation, Integer> builder = dao
				.queryBuilder();
		builder.where().in("_id",
				buildThreadQuery());
		return builder;
	}

	/**
	 * For UNREAD_SET, a thread with no changed message (delta 0) and an unread count of 0 still
	 * gets delta 1, so it becomes unread. For UNREAD_UNSET the delta becomes the whole unread
	 * count: a count of 3 gives 3, then −3 after signedDelta, bringing the count to 0 however many
	 * messages changed.
	 */
	protected int adjustUnreadDelta(MailThreadRepresentation representation,
			int unreadDelta) {
		switch (getParams().getOperation()) {
			case UNREAD_SET :
				if (unreadDelta == 0 && representation.getUnreadCount() == 0) {
					unreadDelta = 1;
				}
				break;
			case UNREAD_UNSET :
				unreadDelta = representation.getUnreadCount();
				break;
		}
		return unreadDelta;
	}

	/**
	 * Returns the number of message rows changed. For UNREAD_SET only the thread's last message is
	 * touched. For UNREAD_UNSET it is every message of the thread in the params folder not already
	 * in the target state. Other operations return 0.
	 */
	protected int computeDelta(MailThreadRepresentation representation)
			throws SQLException {
		MarkOperation operation = getParams().getOperation();
		switch (operation) {
			case UNREAD_SET :
				int affectedMessages = updateLastMessage(representation,
						operation);
				return affectedMessages;
			case UNREAD_UNSET :
				return updateMarkableMessages(operation, representation);
			default :
				return 0;
		}
	}

	private int updateMarkableMessages(MarkOperation operation,
			MailThreadRepresentation representation) throws SQLException {
		// selectColumns changes the builder it is called on, so buildThreadMessagesQuery is called
		// twice, giving the undo query and the update separate subqueries.
		String fieldName = operation.getMarkableFieldName(MailMessage.stub());
		Dao<MailMessage, Integer> dao = getDao(MailMessage.class);
		saveUndo("mail_message", MailMessage.class,
				buildMarkableMessageQuery(dao,
						buildThreadMessagesQuery(representation), fieldName,
						operation));
		UpdateBuilder<MailMessage, Integer> builder = dao.updateBuilder();
		// Only rows not already holding the operation result are updated, so the count returned is
		// the number of messages that really changed.
		builder.updateColumnValue(fieldName,
				getParams().getOperation().getOperationResult()).where()
				.in("id",
						buildThreadMessagesQuery(representation).selectColumns("id"))
				.and()
                .ne(fieldName, operation.getOperationResult());
		return builder.update();
	}

	private QueryBuilder<MailMessage, Integer> buildMarkableMessageQuery(
			Dao<MailMessage, Integer> dao,
			QueryBuilder<MailMessage, Integer> builder, String fieldName,
			MarkOperation operation) throws SQLException {
		QueryBuilder<MailMessage, Integer> markableMessageQuery = dao.queryBuilder();
		Where<MailMessage, Integer> markableMessageWhere = markableMessageQuery.where();
		applyMarkableFilter(markableMessageWhere, builder, fieldName,
				operation);
		return markableMessageQuery;
	}

	private void applyMarkableFilter(
			Where<MailMessage, Integer> markableMessageWhere,
			QueryBuilder<MailMessage, Integer> builder, String fieldName,
			MarkOperation operation) throws SQLException {
		markableMessageWhere.in("id", builder.selectColumns("id"))
				.and().ne(fieldName, operation.getOperationResult());
	}

	/**
	 * Returns 0 when the last message is missing or operation.setValue reports no change;
	 * otherwise it returns the DAO update count.
	 */
	protected int updateLastMessage(MailThreadRepresentation representation,
			MarkOperation operation) throws SQLException {
		QueryBuilder<MailMessage, Integer> lastMessageQuery = buildLastMessageQuery(representation);
		saveUndo("mail_message", MailMessage.class,
				lastMessageQuery);
		MailMessage message = lastMessageQuery
				.queryForFirst();
		return message != null && operation.setValue(message) ? getMessageDao().update(message) : 0;
	}

	private QueryBuilder<MailMessage, Integer> buildLastMessageQuery(
			MailThreadRepresentation representation) throws SQLException {
		QueryBuilder<MailMessage, Integer> builder = getMessageDao().queryBuilder();
		// The last message is looked up by id within the params account; the folder is not part of
		// this filter.
		builder.where().eq("_id", representation.getLastMessageId())
				.and().eq("account", getParams().getAccount());
		return builder;
	}

	private QueryBuilder<MailMessage, Integer> buildThreadMessagesQuery(
			MailThreadRepresentation representation) throws SQLException {
		QueryBuilder<MailMessage, Integer> builder = getMessageDao().queryBuilder();
		builder.where().eq("mFolder", getParams().getFolderId())
				.and().eq("mail_thread_id", representation.getMailThread().getId())
                .and().eq("account", getParams().getAccount());
		return builder;
	}

    /**
     * Adds the delta for UNREAD_SET and subtracts it for UNREAD_UNSET; any other operation yields
     * 0, which makes applyUnreadDelta a no-op.
     */
    protected int signedDelta(int delta) {
		switch (getParams().getOperation()) {
			case UNREAD_SET:
				return delta;
			case UNREAD_UNSET:
				return -delta;
			default:
				return 0;
		}
    }
    
    /**
     * Returns whether the count changed; for example, a count of 2 with delta −2 becomes 0 and
     * returns true, while delta 0 returns false.
     */
    protected boolean applyUnreadDelta(MailThreadRepresentation representation, int delta) throws SQLException {
        int before = representation.getUnreadCount();
        if (delta != 0) {
            representation.setUnreadCount(representation.getUnreadCount() + delta);
        }
        int after = representation.getUnreadCount();
        return before != after;
    }
}
