/*
 * Removes stored new-mail push records for one profile and then refreshes notifications through a
 * NotificationUpdater. clear runs deleteAction before updateAction. Subclasses narrow the deletion
 * to a folder or to message ids and capture the removed pushes in deleteAction, so updateAction
 * can pass them on. Database work goes through synchronous BatchCommand.execute calls.
 */
package ru.pelraro.util.push;

import android.content.Context;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.DeleteNewMailPushCommand;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.BatchCommand;
import ru.pelraro.mailbox.cmd.database.GetPushDbCommandInProfile;
import ru.pelraro.mailbox.cmd.database.GroupPushAndFoldersCommand;
import ru.pelraro.mailbox.cmd.database.PushDbCommandBase;
import ru.pelraro.mailbox.content.AsyncDbHandler;

public class BaseNotificationCleaner implements NotificationCleaner {
    private final NotificationUpdater mNotificationUpdater;
    private final Context mContext;
    protected final String mProfileId;

    public BaseNotificationCleaner(Context context, NotificationUpdater updater, String profileId) {
        this.mContext = context;
        this.mProfileId = profileId;
        this.mNotificationUpdater = updater;
    }

    protected NotificationUpdater getNotificationUpdater() {
        return mNotificationUpdater;
    }

    protected Context getContext() {
        return mContext;
    }

    protected String getAccount() {
        return mProfileId;
    }

    /**
     * The default refresh only hides the profile's summary notification.
     */
    protected void updateAction() {
        mNotificationUpdater.hideSummaryNotification(mProfileId);
    }

    /**
     * Final so the delete-then-update order holds for every subclass.
     */
    @Override
    public final void clear() throws SQLException, InterruptedException {
        deleteAction();
        updateAction();
    }

    /**
     * Deletes every push stored for the profile by running the delete command over the profile
     * query.
     */
    public void deleteAction() {
        PushDbCommandBase.PushDbParams nmd = new PushDbCommandBase.PushDbParams(mProfileId);
        DeleteNewMailPushCommand command = new DeleteNewMailPushCommand();
        GetPushDbCommandInProfile getPushDbCommandInProfile = new GetPushDbCommandInProfile(getContext(), nmd, command);
        BatchCommand.createBatch(getPushDbCommandInProfile).execute();
    }

    /**
     * Pairs the pushes with their folders through one batch; a failed status yields an empty list,
     * and otherwise the response object is cast to the list.
     */
    protected List<Entity.FolderAndPush> concatEntities(List<NewMailPush> entities) {
        GroupPushAndFoldersCommand.FoldersParams params =
                new GroupPushAndFoldersCommand.FoldersParams(entities, getAccount());
        final Object response =
                BatchCommand.createBatch(
                        new GroupPushAndFoldersCommand(getContext(), params)
                ).execute();

        return !AbstractDaoCommand.statusOK(response) ? Collections.<Entity.FolderAndPush>emptyList()
                : (List<Entity.FolderAndPush>) ((AsyncDbHandler.CommonResponse) response).getObj();
    }
}
