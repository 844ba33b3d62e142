package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.CounterGroup;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Moves messages of the account to another folder in the database and marks them with the given
 * change bit (the kind of move the next sync sends to the server: a move, spam, unsubscribe). The
 * message, unread and flagged counts of the folders and thread representations follow. The rows
 * are saved for undo first; the response carries the rows written and the undo information.
 */
@ExecutionPool(pool = "DATABASE")
public class UpdateMailMessageMove extends BaseThreadsAndMailsDbCmd<UpdateMailMessageMove.Params, MailMessage, Integer> {

    public UpdateMailMessageMove(Context context, Params params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        String login = getParams().getMailboxContext().getProfile().getLogin();
        long target = getParams().getFolderId();
        QueryBuilder<MailMessage, Integer> moved = dao.queryBuilder();
        moved.where().eq(MailMessage.COL_NAME_ACCOUNT, login).and().in("_id", Arrays.asList(getParams().getIds()))
                .and().ne(MailMessage.COL_NAME_FOLDER_ID, target);
        saveUndo("mail_message", MailMessage.class, moved);
        List<MailMessage> messages = moved.query();
        if (messages.isEmpty()) {
            return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(0, getUndoInfo());
        }

        CounterGroup counters = new CounterGroup();
        int written = 0;
        for (MailMessage message : messages) {
            String threadId = message.getMailThreadId() != null ? message.getMailThreadId() : message.getId();
            long source = message.getFolderId();
            counters.getMailCounter().moveCount(threadId, source, target, 1);
            if (message.isUnread()) {
                counters.getFolderCounter().moveCount(threadId, source, target, 1);
            }
            if (message.isFlagged()) {
                counters.getThreadCounter().moveCount(threadId, source, target, 1);
            }
            // each row is written through the dao, so the cached message the screens show moves too
            message.setFolderId(target);
            message.setLocalChangesBitmask(new ChangesBitmask.Builder(message.getLocalChangesBitmask())
                    .setBit(getParams().getChangesBit(), true).build().getValue());
            written += dao.update(message);
        }

        written += updateFolderCounters(counters, login);
        updateThreadsAndMails(counters, login);
        updateUnreadCount(login);
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(written, getUndoInfo());
    }

    public static class Params {
        private final MailboxContext mMailboxContext;
        private final long mFolderId;
        private final int mChangesBit;
        private final String[] mIds;

        public Params(MailboxContext mailboxContext, long folderId, int changesBit, String[] ids) {
            mMailboxContext = mailboxContext;
            mFolderId = folderId;
            mChangesBit = changesBit;
            mIds = Arrays.copyOf(ids, ids.length);
        }

        public MailboxContext getMailboxContext() {
            return mMailboxContext;
        }

        public long getFolderId() {
            return mFolderId;
        }

        public int getChangesBit() {
            return mChangesBit;
        }

        public String[] getIds() {
            return mIds;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Params params = (Params) o;
            return mFolderId == params.mFolderId && mChangesBit == params.mChangesBit && Arrays.equals(mIds, params.mIds)
                    && mMailboxContext.getProfile().equals(params.mMailboxContext.getProfile());
        }

        @Override
        public int hashCode() {
            int result = Arrays.hashCode(mIds);
            result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
            return 31 * result + mChangesBit;
        }
    }
}
