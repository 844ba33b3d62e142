/*
 * Deletes the stored messages of one folder of one account. The params' value is the folder id and
 * its tag is the account. The response carries the number of deleted rows, or 0 if a SQLException
 * is thrown, which is printed.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

@ExecutionPool(pool = "DATABASE")
public class CleanLocalFolder extends AbstractDaoCommand<AccountIdParams<Long>, MailMessage, Integer> {

    public CleanLocalFolder(Context context, AccountIdParams<Long> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        try {
            //do clean local folder only
            Where<MailMessage, Integer> where = dao.queryBuilder().where();
            // The matching rows are first loaded with query and then deleted as a list, so all of
            // them are read into memory.
            int entriesCount = dao.delete(where.eq("mFolder", getParams().getValue()).and()
                .eq("account", getParams().getTag()).query());
            return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(entriesCount);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(0);
    }
}
