/*
 * Base for checks whose container is a MailBoxFolder; when the check ends, it refreshes the
 * account's unread counter. If the check was not cancelled, its status is OK and the result is not
 * NOT_MODIFIED, onDone asks CommonDataManager to total the unread counts of the folders in
 * getMails and stores that total for the account, then finishes through the superclass.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CheckNewInAllFolders")
public abstract class CheckNewInAllFolders<T extends Identifier<String>, ID extends Comparable<ID>> extends CheckNewItemsBase<T, ID, MailBoxFolder> {

    public CheckNewInAllFolders(Context context, LoadMailsParams<ID> params) {
        super(context, params);
    }

    public CheckNewInAllFolders(Context context, LoadMailsParams<ID> params, RequestInitiator initiator) {
        super(context, params, initiator);
    }

    @Override
    protected void onDone() {
        List<MailBoxFolder> mails = getMails();

        // A NOT_MODIFIED result skips handleServerChunk, so the mails list was not refreshed and
        // the stored count is left as it is.
        if (!isCancelled() && statusOK() && !isNotModified()) {
            int totalUnreadCount = CommonDataManager.from(getContext())
                    .getTotalUnreadCount(mails);
            CommonDataManager.from(getContext()).setUnreadCount(mContext, getParams2().getAccount(), totalUnreadCount);
        }
        super.onDone();
    }
}
