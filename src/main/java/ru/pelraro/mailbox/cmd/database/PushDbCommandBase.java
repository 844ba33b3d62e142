package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.push.NewMailPush;

/**
 * Runs a request (read or delete) on the stored new-mail pushes of one account. The pushes are
 * narrowed to the account here; subclasses narrow them further in {@link #buildWhere}, starting
 * from the account condition that {@link #getDao()} gives.
 */
@ExecutionPool(pool = "DATABASE")
public abstract class PushDbCommandBase<P extends PushDbCommandBase.PushDbParams, B extends StatementBuilder<NewMailPush, String>>
        extends AbstractDaoCommand<P, NewMailPush, String> {

    private final AbstractWhereRequest<NewMailPush, String, B> mWhereRequest;
    private Where<NewMailPush, String> mAccountWhere;

    public PushDbCommandBase(Context context, P params, AbstractWhereRequest<NewMailPush, String, B> whereRequest) {
        super(context, NewMailPush.class, params);
        mWhereRequest = whereRequest;
    }

    @Override
    public AsyncDbHandler.CommonResponse<NewMailPush, String> request(Dao<NewMailPush, String> dao) throws SQLException {
        mAccountWhere = dao.queryBuilder().where().eq("profile_id", getParams().accountName);
        Where<NewMailPush, String> where = buildWhere();
        mWhereRequest.setDao(dao);
        mWhereRequest.setWhere(where);
        return mWhereRequest.executeQuery();
    }

    /**
     * The condition the request runs with; the account's pushes unless a subclass narrows it.
     */
    protected Where<NewMailPush, String> buildWhere() throws SQLException {
        return getDao();
    }

    /**
     * The condition that selects the pushes of the account, to narrow with and().
     */
    protected Where<NewMailPush, String> getDao() {
        return mAccountWhere;
    }

    public static class PushDbParams {
        final String accountName;

        public PushDbParams(String accountName) {
            this.accountName = accountName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PushDbParams that = (PushDbParams) o;
            return accountName != null ? accountName.equals(that.accountName) : that.accountName == null;
        }

        @Override
        public int hashCode() {
            return accountName != null ? accountName.hashCode() : 0;
        }
    }
}
