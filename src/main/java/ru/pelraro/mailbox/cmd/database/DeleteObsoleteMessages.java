package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Removes the stored messages of a container (a folder or a thread, named by its column) that are
 * older than the given message, the last one a sync kept; messages with unsynced local changes
 * stay. The response carries the number of messages removed.
 */
@ExecutionPool(pool = "DATABASE")
public class DeleteObsoleteMessages extends AbstractDaoCommand<DeleteObsoleteMessages.Params<?>, MailMessage, Integer> {

    public DeleteObsoleteMessages(Context context, Params<?> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        DeleteBuilder<MailMessage, Integer> delete = dao.deleteBuilder();
        delete.where().eq(MailMessage.COL_NAME_ACCOUNT, getParams().getLoadParams().getAccount())
                .and().eq(getParams().getColumn(), getParams().getLoadParams().getContainerId())
                .and().lt("_id", getParams().getLeaderId())
                .and().eq(MailMessage.COL_NAME_LOCAL_CHANGES_BITMASK, 0);
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(delete.delete());
    }

    public static class Params<ID> {
        private final LoadMailsParams<ID> mLoadParams;
        private final String mLeaderId;
        private final String mColumn;

        public Params(LoadMailsParams<ID> loadParams, String leaderId, String column) {
            mLoadParams = loadParams;
            mLeaderId = leaderId;
            mColumn = column;
        }

        public LoadMailsParams<ID> getLoadParams() {
            return mLoadParams;
        }

        public String getLeaderId() {
            return mLeaderId;
        }

        public String getColumn() {
            return mColumn;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Params<?> params = (Params<?>) o;
            return mLoadParams.equals(params.mLoadParams) && mLeaderId.equals(params.mLeaderId) && mColumn.equals(params.mColumn);
        }

        @Override
        public int hashCode() {
            return 31 * (31 * mLoadParams.hashCode() + mLeaderId.hashCode()) + mColumn.hashCode();
        }
    }
}
