/*
 * Thread-level load command whose load request is CheckNewEmailsCommand. Its copies keep the
 * context, params, initiator and merge listener.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.DbMergeListener;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;

@ExecutionPool(pool = "SYNC")
public class SyncThreadsCommand2 extends ContentLoadCommand {

    @Override
    protected BaseLoadMailsCommand2 createRequest(Context context, LoadMailsParams params, RequestInitiator initiator) {
        return createLoadRequest(context, params, initiator);
    }

    @Override
    public Object copy() {
        return newInstance();
    }

    public SyncThreadsCommand2(Context context, LoadMailsParams<Long> params) {
        // Defaults to the STANDARD initiator, which maps to MEDIUM priority, and to no merge
        // listener.
        this(context, params, RequestInitiator.STANDARD, null);
    }

    public SyncThreadsCommand2(Context context, LoadMailsParams params,
                               RequestInitiator initiator, DbMergeListener dbMergeListener) {
        super(context, params, initiator, dbMergeListener);
    }

    /**
     * Separate factory reached through createRequest during construction, so a subclass can swap
     * the request type but must not rely on its own fields here.
     */
    protected CheckNewEmailsCommand createLoadRequest(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        return new CheckNewEmailsCommand(context, params, initiator);
    }

    public ContentLoadCommand newInstance() {
        // Passing getCache keeps the same merge listener on the copy.
        return new SyncThreadsCommand2(getContext(), (LoadMailsParams) getParams(), getInitiator(), getCache());
    }
}
