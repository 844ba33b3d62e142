/*
 * Clears push records for one folder of a profile and refreshes the notification bar with the
 * removed pushes. deleteAction first reads the folder's pushes into mPushesForDelete and then
 * deletes with the same folder query. updateAction later hands that list to the updater, and clear
 * in the base class keeps this order.
 */
package ru.pelraro.util.push;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.CollectingDbCallback;
import ru.pelraro.mailbox.cmd.DeleteNewMailPushCommand;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.BatchCommand;
import ru.pelraro.mailbox.cmd.database.GetPushDbCommandInFolder;
import ru.pelraro.mailbox.content.AsyncDbHandler;

public class FolderNotificationCleaner extends BaseNotificationCleaner {
    private final long mFolderId;
    /**
     * Set by deleteAction and null until then.
     */
    private List<NewMailPush> mPushesForDelete;

    public FolderNotificationCleaner(Context context, NotificationUpdater updater, String profileId, long folderId) {
        super(context, updater, profileId);
        mFolderId = folderId;
    }

    @Override
    protected void updateAction() {
        getNotificationUpdater().updateNotificationsBar(getAccount(), true, mPushesForDelete);
    }

    /**
     * Reads the folder's pushes in one batch; a failed status gives an empty list.
     */
    public List<NewMailPush> getEntities() {
        GetPushDbCommandInFolder.FolderPushParams params = new GetPushDbCommandInFolder.FolderPushParams(getAccount(),
                mFolderId);
        final CollectingDbCallback callback = new CollectingDbCallback();
        final Object response =
                BatchCommand.createBatch(
                        new GetPushDbCommandInFolder(getContext(), params, callback)
                ).execute();

        return !AbstractDaoCommand.statusOK(response) ? Collections.<NewMailPush>emptyList()
                : ((AsyncDbHandler.CommonResponse) response).getList();
    }

    @Override
    public void deleteAction() {
        // Read before deleting, because afterwards the same query would find nothing to report.
        mPushesForDelete = getEntities();
        GetPushDbCommandInFolder.FolderPushParams nmd =
                new GetPushDbCommandInFolder.FolderPushParams(mProfileId, mFolderId);
        DeleteNewMailPushCommand command = new DeleteNewMailPushCommand();
        GetPushDbCommandInFolder getPushDbCommandInProfile = new GetPushDbCommandInFolder(getContext(), nmd, command);
        BatchCommand.createBatch(getPushDbCommandInProfile).execute();
    }
}
