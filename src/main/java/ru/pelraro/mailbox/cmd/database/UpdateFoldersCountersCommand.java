package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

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
            UpdateBuilder<MailBoxFolder, Integer> update = dao.updateBuilder();
            update.updateColumnValue("messages_count", folder.getMessagesCount())
                    .updateColumnValue("unread_count", folder.getUnreadMessagesCount())
                    .where().eq("_id", folder.getId());
            if (folder.getAccountName() != null) {
                update.where().and().eq("account", folder.getAccountName());
            }
            updated += update.update();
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
