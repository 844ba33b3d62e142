package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Merges a page of a folder's messages; each page also tells the folder the oldest message it
 * brought, the bottom of what the folder's list shows from the cache.
 */
public class MergeMessages extends MergeMailItems {

    public MergeMessages(Context context, MergeItemsParams<MailMessage> params) {
        super(context, params);
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailMessage> createMergerDelegate(final Dao<MailMessage, Integer> dao) {
        final Object folderId = getParams().getLoadParams().getContainerId();
        return new AbstractMailsMerger(dao, getDao(MailMessageContent.class), getDao(MailThreadRepresentation.class),
                getDao(MailThread.class), getParams().getAccount()) {
            @Override
            Where<MailMessage, Integer> getBaseWhere() throws SQLException {
                return dao.queryBuilder().where().eq(MailMessage.COL_NAME_FOLDER_ID, folderId);
            }
        };
    }

    @Override
    protected MergeResult<MailMessage> createResult(List<MailMessage> items, ChangeTracker<MailMessage> tracker) {
        boolean top = getParams().getOffset() == 0;
        // in the list order (MailMessage.compareTo) the oldest message is the greatest
        String lastMessageId = !items.isEmpty() ? Collections.max(items).getId() : null;
        return new MergeResult<MailMessage>(tracker, lastMessageId, top && items.isEmpty());
    }
}
