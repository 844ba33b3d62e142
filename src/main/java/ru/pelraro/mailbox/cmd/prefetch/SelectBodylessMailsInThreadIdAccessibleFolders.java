package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Selects the messages of a thread without a stored body that lie in folders the user may open
 * (access_type 0).
 */
class SelectBodylessMailsInThreadIdAccessibleFolders extends SelectBodylessMailsInThread {

    SelectBodylessMailsInThreadIdAccessibleFolders(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected void applyFilter(Where<MailMessage, String> where) throws SQLException {
        super.applyFilter(where);
        QueryBuilder<MailBoxFolder, Integer> accessibleFolders = getDao(MailBoxFolder.class).queryBuilder();
        accessibleFolders.selectColumns("_id").where().eq("access_type", 0);
        where.and().in("mFolder", accessibleFolders);
    }
}
