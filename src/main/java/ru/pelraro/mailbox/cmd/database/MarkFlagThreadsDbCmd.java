package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Flags threads in a folder: the last message of each thread representation is flagged, the
 * representation counts it and records the change for the next sync. The response carries the
 * number of rows written and the undo information.
 */
public class MarkFlagThreadsDbCmd extends MarkThreadsDbCmd {

    public MarkFlagThreadsDbCmd(Context context, MarkParams params) {
        super(context, params);
    }

    protected MarkFlagThreadsDbCmd(Context context, MarkParams params, MailboxContext mailboxContext) {
        super(context, params, mailboxContext);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(
            Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        QueryBuilder<MailThreadRepresentation, Integer> representationQuery = dao.queryBuilder();
        representationQuery.where().in("_id", buildThreadQuery());
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, representationQuery);
        int affected = 0;
        for (MailThreadRepresentation representation : representationQuery.query()) {
            int flagged = markMessages(representation);
            if (flagged != 0 || representation.getFlaggedCount() != flaggedCountAfter(representation, flagged)) {
                representation.setFlaggedCount(flaggedCountAfter(representation, flagged));
                representation.setLocalChangesBitmask(new ChangesBitmask.Builder(representation.getLocalChangesBitmask())
                        .setBit(getParams().getOperation().getBitIndex(), true)
                        .build()
                        .getValue());
                affected += flagged + dao.update(representation);
            }
        }
        notifyAccountChanged(getParams().getAccount());
        return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(affected, getUndoInfo());
    }

    /**
     * Flags the thread's last message; returns the number of messages whose flag changed.
     */
    protected int markMessages(MailThreadRepresentation representation) throws SQLException {
        Dao<MailMessage, Integer> messageDao = getMessageDao();
        QueryBuilder<MailMessage, Integer> lastMessage = messageDao.queryBuilder();
        lastMessage.where().eq("_id", representation.getLastMessageId()).and().eq("account", getParams().getAccount());
        saveUndo("mail_message", MailMessage.class, lastMessage);
        MailMessage message = lastMessage.queryForFirst();
        return message != null && getParams().getOperation().setValue(message) ? messageDao.update(message) : 0;
    }

    /**
     * The flagged count of the representation once the given number of messages changed.
     */
    protected int flaggedCountAfter(MailThreadRepresentation representation, int changed) {
        return Math.min(representation.getMessagesCount(), Math.max(1, representation.getFlaggedCount() + changed));
    }

    /**
     * Sets the flag field of the thread's messages in the folder to the operation's value; returns
     * the number of messages changed.
     */
    protected int updateThreadMessages(MailThreadRepresentation representation) throws SQLException {
        MarkOperation operation = getParams().getOperation();
        String fieldName = operation.getMarkableFieldName(MailMessage.stub());
        Dao<MailMessage, Integer> messageDao = getMessageDao();
        QueryBuilder<MailMessage, Integer> threadMessages = messageDao.queryBuilder();
        threadMessages.where().eq("mFolder", getParams().getFolderId())
                .and().eq("mail_thread_id", representation.getMailThread().getId())
                .and().eq("account", getParams().getAccount())
                .and().ne(fieldName, operation.getOperationResult());
        saveUndo("mail_message", MailMessage.class, threadMessages);
        UpdateBuilder<MailMessage, Integer> update = messageDao.updateBuilder();
        update.updateColumnValue(fieldName, operation.getOperationResult()).where()
                .in("id", threadMessages.selectColumns("id"));
        return update.update();
    }
}
