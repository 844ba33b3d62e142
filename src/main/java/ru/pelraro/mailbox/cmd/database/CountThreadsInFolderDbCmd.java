/*
 * Counts the threads of one account that have at least one representation in the given folder. The
 * params tag is the account and the value is the folder id. It uses an EXISTS subquery on the
 * representations table tied to each outer thread row, and the long count is cast to int.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class CountThreadsInFolderDbCmd extends BaseThreadsAndMailsDbCmd<AccountIdParams<Long>, MailThread, String> {


    public CountThreadsInFolderDbCmd(Context context, AccountIdParams<Long> params) {
        super(context, MailThread.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThread, String> request(Dao<MailThread, String> dao) throws SQLException {

        Dao<MailThreadRepresentation, Integer> threadRepresentationsDao = getDao(MailThreadRepresentation.class);

        QueryBuilder<MailThreadRepresentation, Integer> representationInFolderQuery = threadRepresentationsDao.queryBuilder();

        // The raw condition correlates the subquery with the outer thread row through
        // mail_thread.id. This assumes the outer table is named mail_thread.
        representationInFolderQuery.where().raw("mail_thread = mail_thread.id")
                .and().eq("folder_id", getParams().getValue());

        // Counting outer thread rows means a thread with several representations in the folder is
        // still counted once.
        return new AsyncDbHandler.CommonResponse<>((int) dao.queryBuilder().where().eq("account", getParams().getTag())
                .and().exists(representationInFolderQuery).countOf());
    }
}
