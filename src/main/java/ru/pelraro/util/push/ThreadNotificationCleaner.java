package ru.pelraro.util.push;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.CollectingDbCallback;
import ru.pelraro.mailbox.cmd.DeleteNewMailPushCommand;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.BatchCommand;
import ru.pelraro.mailbox.cmd.database.GetPushDbCommandInThread;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Clears notifications for one thread of one profile.
 */
public class ThreadNotificationCleaner extends BaseNotificationCleaner {

    private final String mThreadId;
    private List<NewMailPush> mPushesForDelete;

    public ThreadNotificationCleaner(Context context, NotificationUpdater notificationUpdater, String profileId, String threadId) {
        super(context, notificationUpdater, profileId);
        mThreadId = threadId;
    }

    @Override
    protected void updateAction() {
        // Passes the pushes collected before deletion so the updater knows which entries left the
        // bar.
        getNotificationUpdater().updateNotificationsBar(getAccount(), true, mPushesForDelete);
    }

    @Override
    public void deleteAction() {
        // Reads the pushes before deleting them; afterwards the query would return nothing.
        mPushesForDelete = getEntities();

        GetPushDbCommandInThread.ThreadParams param =
                new GetPushDbCommandInThread.ThreadParams(mProfileId, mThreadId);
        DeleteNewMailPushCommand deleteNewMailPushCommand = new DeleteNewMailPushCommand();
        BatchCommand.createBatch(new GetPushDbCommandInThread(getContext(),
                param, deleteNewMailPushCommand)).execute();
    }

    protected List<NewMailPush> getEntities() {
        GetPushDbCommandInThread.ThreadParams param =
                new GetPushDbCommandInThread.ThreadParams(getAccount(), mThreadId);
        CollectingDbCallback collectingDbCallback = new CollectingDbCallback();
        AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) BatchCommand.createBatch(new GetPushDbCommandInThread(getContext(), param, collectingDbCallback)).execute();
        // Returns an empty list on a failed query, so nothing is treated as removed.
        return !AbstractDaoCommand.statusOK(response) ? Collections.<NewMailPush>emptyList() :  response.getList();
    }
}
