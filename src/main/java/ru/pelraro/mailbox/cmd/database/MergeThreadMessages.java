package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Merges a page of the messages of one thread.
 */
public class MergeThreadMessages extends MergeMailItems {

    public MergeThreadMessages(Context context, MergeItemsParams<MailMessage> params) {
        super(context, params);
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailMessage> createMergerDelegate(final Dao<MailMessage, Integer> dao) {
        final Object threadId = getParams().getLoadParams().getContainerId();
        return new AbstractMailsMerger(dao, getDao(MailMessageContent.class), getDao(MailThreadRepresentation.class),
                getDao(MailThread.class), getParams().getAccount()) {
            @Override
            Where<MailMessage, Integer> getBaseWhere() throws SQLException {
                return dao.queryBuilder().where().eq(MailMessage.COL_NAME_MAIL_THREAD, threadId);
            }
        };
    }
}
