package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Arrays;

import ru.pelraro.mailbox.content.MailMessage;

/**
 * Address-book lookup of the senders of the messages the given threads hold in one folder.
 */
public class GetEmailsInAddressbookByThreadsIds
        extends GetEmailsInAddressbookBase<GetEmailsInAddressbookByThreadsIds.Params> {

    public GetEmailsInAddressbookByThreadsIds(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected void applyFilter(Where<MailMessage, String> where) throws SQLException {
        where.in(MailMessage.COL_NAME_MAIL_THREAD, Arrays.<Object>asList((Object[]) getParams().getIds()))
                .and().eq(MailMessage.COL_NAME_FOLDER_ID, getParams().getFolderId());
    }

    /**
     * The account, the folder the threads are shown in, and the thread ids.
     */
    public static class Params extends GetEmailsInAddressbookBase.Params {
        private final long folderId;

        public Params(String login, long folderId, String[] threadIds) {
            super(login, threadIds);
            this.folderId = folderId;
        }

        public long getFolderId() {
            return folderId;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && folderId == ((Params) o).folderId;
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (int) (folderId ^ (folderId >>> 32));
        }
    }
}
