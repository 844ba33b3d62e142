package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Writes the message and unread counts that the server reported for folders onto the stored
 * folders, leaving the rest of each folder as it is. The response carries the number of folders
 * updated.
 */
@ExecutionPool(pool = "DATABASE")
public class UpdateFoldersCountersCommand extends AbstractDaoCommand<UpdateFoldersCountersCommand.Params, MailBoxFolder, Integer> {

    public UpdateFoldersCountersCommand(Context context, Params params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        int updated = 0;
        for (MailBoxFolder folder : getParams().getFolders()) {
            // the stored folder itself (the cached one), so that the screens showing it hear of it
            Where<MailBoxFolder, Integer> where = dao.queryBuilder().where().eq("_id", folder.getId());
            if (folder.getAccountName() != null) {
                where.and().eq("account", folder.getAccountName());
            }
            for (MailBoxFolder stored : where.query()) {
                stored.setMessagesCount(folder.getMessagesCount());
                stored.setUnreadMessagesCount(folder.getUnreadMessagesCount());
                updated += dao.update(stored);
            }
        }
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(updated);
    }

    public static class Params {
        private final List<MailBoxFolder> mFolders;

        public Params(List<MailBoxFolder> folders) {
            mFolders = folders;
        }

        public List<MailBoxFolder> getFolders() {
            return mFolders;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || (o instanceof Params && mFolders.equals(((Params) o).mFolders));
        }

        @Override
        public int hashCode() {
            return mFolders.hashCode();
        }
    }
}
