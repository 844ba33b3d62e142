package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Arrays;

import ru.pelraro.mailbox.content.MailMessage;

/**
 * Address-book lookup of the senders of the given messages (server ids).
 */
public class GetEmailsInAddressbookByMailIds extends GetEmailsInAddressbookBase<GetEmailsInAddressbookBase.Params> {

    public GetEmailsInAddressbookByMailIds(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected void applyFilter(Where<MailMessage, String> where) throws SQLException {
        where.in("_id", Arrays.<Object>asList((Object[]) getParams().getIds()));
    }
}
