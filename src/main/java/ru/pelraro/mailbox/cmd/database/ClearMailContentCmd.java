/*
 * Clears the mail database tables through the SqliteHelper obtained from MailContentProvider
 * rather than through the DAO it receives, and reports a fixed count of 1.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;

@ExecutionPool(pool = "DATABASE")
public class ClearMailContentCmd extends AbstractDaoCommand<Void, MailboxProfile, Integer> {

    public ClearMailContentCmd(Context context, Void params) {
        super(context, MailboxProfile.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, Integer> request(Dao<MailboxProfile, Integer> dao) throws SQLException {
        // The helper is looked up by a fixed string and cast to SqliteHelper; a helper of another
        // type would throw ClassCastException.
        SqliteHelper databaseHelper = (SqliteHelper) MailContentProvider.getDataBaseHelper(getContext(),
                "gmail.google.mail.app.content");
        databaseHelper.clearTables();
        // The 1 signals that the clear ran; it is not a row count.
        return new AsyncDbHandler.CommonResponse<MailboxProfile, Integer>(1);
    }
}
