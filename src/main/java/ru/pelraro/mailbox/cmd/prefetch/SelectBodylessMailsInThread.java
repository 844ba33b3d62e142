package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Selects the messages of a thread whose body is not stored yet.
 */
class SelectBodylessMailsInThread extends SelectMessagesInThreadDbCmd {

    SelectBodylessMailsInThread(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected void applyFilter(Where<MailMessage, String> where) throws SQLException {
        super.applyFilter(where);
        where.and().eq("has_content", false);
    }
}
