package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.CounterGroup;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Moves threads from one folder to another in the database: the threads' messages in the source
 * folder go to the target folder, and each thread's representation moves with them, remembering
 * the source folder in its change payload and marked moved (change bit 4) for the next sync. When
 * the thread already shows in the target folder, the two representations are joined. The
 * counts of both folders follow. The rows are saved for undo first; the response carries the rows
 * written and the undo information.
 */
@ExecutionPool(pool = "DATABASE")
public class MoveThreadsDbCmd extends BaseThreadsDbCmd<MoveThreadsDbCmd.MoveParams> {

    private static final int MOVED_BIT = 4;

    public MoveThreadsDbCmd(Context context, MoveParams params) {
        super(context, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        MoveParams params = getParams();
        QueryBuilder<MailThreadRepresentation, Integer> moved = dao.queryBuilder();
        moved.where().in("_id", createRepresentationsQuery(params.mSourceFolder, createThreadsQuery(params.mLogin, params.mThreadIds)));
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, moved);
        List<MailThreadRepresentation> representations = moved.query();

        Dao<MailMessage, Integer> messageDao = getDao(MailMessage.class);
        CounterGroup counters = new CounterGroup();
        int written = 0;
        for (MailThreadRepresentation representation : representations) {
            String threadId = representation.getMailThread().getId();
            QueryBuilder<MailMessage, Integer> messages = messageDao.queryBuilder();
            messages.where().eq(MailMessage.COL_NAME_ACCOUNT, params.mLogin).and().eq(MailMessage.COL_NAME_MAIL_THREAD, threadId)
                    .and().eq(MailMessage.COL_NAME_FOLDER_ID, params.mSourceFolder);
            saveUndo("mail_message", MailMessage.class, messages);
            // each message is written through the dao, so the cached message the screens show moves too
            for (MailMessage message : messages.query()) {
                message.setFolderId(params.mTargetFolder);
                written += messageDao.update(message);
            }

            counters.getMailCounter().moveCount(threadId, params.mSourceFolder, params.mTargetFolder, representation.getMessagesCount());
            counters.getFolderCounter().moveCount(threadId, params.mSourceFolder, params.mTargetFolder, representation.getUnreadCount());

            List<Long> payload = new ArrayList<Long>(representation.getPayloadAsFoldersList());
            payload.add(params.mSourceFolder);
            int changes = new ChangesBitmask.Builder(representation.getLocalChangesBitmask()).setBit(MOVED_BIT, true).build().getValue();
            MailThreadRepresentation target = dao.queryBuilder().where()
                    .eq(MailThreadRepresentation.COL_NAME_MAIL_THREAD, representation.getMailThread().getGeneratedId())
                    .and().eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, params.mTargetFolder).queryForFirst();
            if (target == null) {
                representation.setFolderId(params.mTargetFolder);
                representation.setPayloadAsFoldersList(payload);
                representation.setLocalChangesBitmask(changes);
                written += dao.update(representation);
            } else {
                target.setMessagesCount(target.getMessagesCount() + representation.getMessagesCount());
                target.setUnreadCount(target.getUnreadCount() + representation.getUnreadCount());
                target.setUnread(target.getUnreadCount() > 0);
                target.setFlaggedCount(target.getFlaggedCount() + representation.getFlaggedCount());
                target.setPayloadAsFoldersList(payload);
                target.setLocalChangesBitmask(changes);
                written += dao.update(target);
                written += dao.delete(representation);
            }
        }
        written += updateFolderCounters(counters, params.mLogin);
        notifyAccountChanged(params.mLogin);
        return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(written, getUndoInfo());
    }

    public static class MoveParams {
        private final String mLogin;
        private final List<String> mThreadIds;
        private final long mSourceFolder;
        private final long mTargetFolder;

        public MoveParams(String login, List<String> threadIds, long sourceFolder, long targetFolder) {
            mLogin = login;
            mThreadIds = new ArrayList<String>(threadIds);
            mSourceFolder = sourceFolder;
            mTargetFolder = targetFolder;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MoveParams that = (MoveParams) o;
            return mSourceFolder == that.mSourceFolder && mTargetFolder == that.mTargetFolder
                    && mLogin.equals(that.mLogin) && mThreadIds.equals(that.mThreadIds);
        }

        @Override
        public int hashCode() {
            int result = 31 * mLogin.hashCode() + mThreadIds.hashCode();
            result = 31 * result + (int) (mSourceFolder ^ (mSourceFolder >>> 32));
            return 31 * result + (int) (mTargetFolder ^ (mTargetFolder >>> 32));
        }
    }
}
