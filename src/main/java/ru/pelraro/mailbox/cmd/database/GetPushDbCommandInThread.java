/*
 * Database command, run on the DATABASE pool, that narrows a push query built by PushDbCommandBase
 * down to the rows of one mail thread.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.util.push.NewMailPush;

@ExecutionPool(pool = "DATABASE")
public class GetPushDbCommandInThread<B extends StatementBuilder<NewMailPush, String>> extends PushDbCommandBase<GetPushDbCommandInThread.ThreadParams, B> {

    public GetPushDbCommandInThread(Context context, ThreadParams threadParams, AbstractWhereRequest<NewMailPush, String, B> whereRequest) {
        super(context, threadParams, whereRequest);
    }

    @Override
    protected Where<NewMailPush, String> buildWhere() throws SQLException {
        // Chains and() onto the Where returned by getDao(), so thread_id is added to whatever
        // condition that Where already holds instead of replacing it.
        return getDao().and().eq("thread_id", getParams().threadId);
    }


    public static class ThreadParams extends PushDbCommandBase.PushDbParams {
        /**
         * Thread id compared with the thread_id column; buildWhere is the only reader.
         */
        private final String threadId;

        public ThreadParams(String accountName, String threadId) {
            super(accountName);
            this.threadId = threadId;
        }
    }
}
