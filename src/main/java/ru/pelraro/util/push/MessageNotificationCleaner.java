/*
 * Clears push records matching given message ids in a profile and refreshes the notification bar
 * with them. deleteAction collects the matching pushes first and then deletes id by id.
 * updateAction passes the collected list to the updater, and clear keeps this order.
 */
package ru.pelraro.util.push;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.CollectingDbCallback;
import ru.pelraro.mailbox.cmd.DeleteNewMailPushCommand;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.BatchCommand;
import ru.pelraro.mailbox.cmd.database.GetPushDbCommandByMessageId;
import ru.pelraro.mailbox.content.AsyncDbHandler;

public class MessageNotificationCleaner extends BaseNotificationCleaner {
    private final String[] mMessageIds;
    private List<NewMailPush> pushesForDelete;

    public MessageNotificationCleaner(Context context, NotificationUpdater updater, String profileId,
                                      String[] messageIds) {
        super(context, updater, profileId);
        // Copied so later changes to the caller's array do not change which ids are cleared; a
        // null array throws here.
        mMessageIds = Arrays.copyOf(messageIds, messageIds.length);
    }

    @Override
    protected void updateAction() {
        getNotificationUpdater().updateNotificationsBar(getAccount(), true, pushesForDelete);
    }

    /**
     * Runs one query batch per id and merges the lists. A failed status discards everything found
     * so far and stops. Example: ids a, b, c where b fails yield an empty list even if a matched
     * pushes.
     */
    public List<NewMailPush> getEntities() {
        List<NewMailPush> result = new ArrayList<>();
        for (String messageId : mMessageIds) {
            GetPushDbCommandByMessageId.MessageIdPushParams params =
                    new GetPushDbCommandByMessageId.MessageIdPushParams(
                            getAccount(),
                            messageId);
            final CollectingDbCallback callback = new CollectingDbCallback();
            final Object response =
                    BatchCommand.createBatch(
                            new GetPushDbCommandByMessageId(getContext(), params, callback)
                    ).execute();

            if (!AbstractDaoCommand.statusOK(response)) {
                result = Collections.emptyList();
                break;
            }
            result.addAll(((AsyncDbHandler.CommonResponse) response).getList());
        }
        return result;
    }

    @Override
    public void deleteAction() {
        pushesForDelete = getEntities();
        // Deletion runs for every id whether or not getEntities succeeded, so the bar update may
        // report fewer pushes than were removed.
        for (String messageId : mMessageIds) {
            GetPushDbCommandByMessageId.MessageIdPushParams params =
                    new GetPushDbCommandByMessageId.MessageIdPushParams(
                            mProfileId,
                            messageId);
            DeleteNewMailPushCommand command = new DeleteNewMailPushCommand();
            GetPushDbCommandByMessageId getPushDbCommandInProfile =
                    new GetPushDbCommandByMessageId(getContext(), params, command);
            BatchCommand.createBatch(getPushDbCommandInProfile).execute();
        }
    }
}
