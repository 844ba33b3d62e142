/*
 * Finds the representation of one thread in one folder using two lookups. The first reads the
 * MailThread whose _id equals threadId; the second reads the MailThreadRepresentation matching
 * folderId and that thread's generated id. A missing thread or representation yields a null item
 * with count 0, and a hit yields count 1.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class SelectMTRCommand extends AbstractDaoCommand<SelectMTRCommand.Params, MailThreadRepresentation, Integer> {

    public static class Params {
        final String threadId;
        final long folderId;

        public Params(String threadId, long folderId) {
            this.threadId = threadId;
            this.folderId = folderId;
        }
    }

    public SelectMTRCommand(Context context, Params params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // The representation is matched on the thread's generated id rather than on threadId, so
        // the thread row must be read first.
        MailThread thread = (MailThread) MailContentProvider.getThreadDao(getContext()).queryBuilder().where()
                .eq("_id", getParams().threadId).queryForFirst();
        if (thread == null) {
            return new AsyncDbHandler.CommonResponse<>(null, 0);
        }
        MailThreadRepresentation mtr = dao.queryBuilder().where()
                .eq("folder_id", getParams().folderId)
                .and()
                .eq("mail_thread", thread.getGeneratedId()).queryForFirst();
        return new AsyncDbHandler.CommonResponse<>(mtr, mtr == null ? 0 : 1);
    }
}
