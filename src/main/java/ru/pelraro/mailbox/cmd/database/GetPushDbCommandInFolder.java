package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.util.push.NewMailPush;

/**
 * Runs a request on the stored pushes of one folder of an account.
 */
public class GetPushDbCommandInFolder<B extends StatementBuilder<NewMailPush, String>>
        extends PushDbCommandBase<GetPushDbCommandInFolder.FolderPushParams, B> {

    public GetPushDbCommandInFolder(Context context, FolderPushParams params, AbstractWhereRequest<NewMailPush, String, B> whereRequest) {
        super(context, params, whereRequest);
    }

    @Override
    protected Where<NewMailPush, String> buildWhere() throws SQLException {
        return getDao().and().eq("folder_id", getParams().folderId);
    }

    public static class FolderPushParams extends PushDbCommandBase.PushDbParams {
        private final long folderId;

        public FolderPushParams(String accountName, long folderId) {
            super(accountName);
            this.folderId = folderId;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && folderId == ((FolderPushParams) o).folderId;
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (int) (folderId ^ (folderId >>> 32));
        }
    }
}
