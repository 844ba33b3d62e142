/*
 * Counts the messages of one account that belong to a given thread and sit in a given folder. All
 * three conditions are ANDed into a single count query whose long result is cast to int. Params is
 * an immutable value object, and its equals and hashCode cover all three fields.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

public class CountThreadMessagesInFolderDbCmd extends BaseThreadsAndMailsDbCmd<CountThreadMessagesInFolderDbCmd.Params, MailMessage, String> {

    public CountThreadMessagesInFolderDbCmd(Context context, Params params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage, String> dao) throws SQLException {
        // The folder is matched on the mFolder column using the long folder id, while the account
        // and thread are matched as strings.
        return new AsyncDbHandler.CommonResponse<>((int) dao.queryBuilder().where()
                .eq("account", getParams().account).and()
                .eq("mail_thread_id", getParams().threadId).and()
                .eq("mFolder", getParams().folderId).countOf());
    }

    public static class Params {
        private final String account;
        private final String threadId;
        private final long folderId;

        public Params(String account, String threadId, long folderId) {
            this.account = account;
            this.threadId = threadId;
            this.folderId = folderId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Params params = (Params) o;

            if (folderId != params.folderId) {
                return false;
            }
            if (!account.equals(params.account)) {
                return false;
            }
            return threadId.equals(params.threadId);

        }

        /**
         * Combines all three fields with the multiply-by-31 scheme. The long id is folded the same
         * way as Long.hashCode, so folderId 5 contributes 5.
         */
        @Override
        public int hashCode() {
            int result = account.hashCode();
            result = 31 * result + threadId.hashCode();
            result = 31 * result + (int) (folderId ^ (folderId >>> 32));
            return result;
        }
    }
}
