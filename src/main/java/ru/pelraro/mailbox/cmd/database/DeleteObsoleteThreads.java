package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Removes from a folder the threads older than the given last message (that of the last thread a
 * sync kept): their representations in the folder without unsynced local changes are deleted.
 * The response carries the number deleted.
 */
@ExecutionPool(pool = "DATABASE")
public class DeleteObsoleteThreads extends AbstractDaoCommand<DeleteObsoleteThreads.Params, MailThread, Integer> {

    public DeleteObsoleteThreads(Context context, Params params) {
        super(context, MailThread.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThread, Integer> request(Dao<MailThread, Integer> threadDao) throws SQLException {
        if (getParams().getLastMessageId() == null) {
            return new AsyncDbHandler.CommonResponse<MailThread, Integer>(0);
        }
        Dao<MailThreadRepresentation, Integer> dao = getDao(MailThreadRepresentation.class);
        QueryBuilder<MailThread, Integer> accountThreads = threadDao.queryBuilder();
        accountThreads.selectColumns(MailThread.COL_NAME_GENERATED_ID).where()
                .eq(MailThread.COL_NAME_ACCOUNT, getParams().getLoadParams().getAccount());
        DeleteBuilder<MailThreadRepresentation, Integer> delete = dao.deleteBuilder();
        delete.where().eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, getParams().getLoadParams().getContainerId())
                .and().lt(MailThreadRepresentation.COL_NAME_LAST, getParams().getLastMessageId())
                .and().eq(MailThreadRepresentation.COL_NAME_CHANGES, 0)
                .and().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, accountThreads);
        return new AsyncDbHandler.CommonResponse<MailThread, Integer>(delete.delete());
    }

    public static class Params {
        private final LoadMailsParams<Long> mLoadParams;
        private final String mLastMessageId;

        public Params(LoadMailsParams<Long> loadParams, String lastMessageId) {
            mLoadParams = loadParams;
            mLastMessageId = lastMessageId;
        }

        public LoadMailsParams<Long> getLoadParams() {
            return mLoadParams;
        }

        public String getLastMessageId() {
            return mLastMessageId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Params params = (Params) o;
            return mLoadParams.equals(params.mLoadParams)
                    && (mLastMessageId != null ? mLastMessageId.equals(params.mLastMessageId) : params.mLastMessageId == null);
        }

        @Override
        public int hashCode() {
            return 31 * mLoadParams.hashCode() + (mLastMessageId != null ? mLastMessageId.hashCode() : 0);
        }
    }
}
