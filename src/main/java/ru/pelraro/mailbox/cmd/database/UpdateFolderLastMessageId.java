/*
 * Sets the last message id of one folder for the current profile's login. The folder is looked up
 * by _id and account. A folder that was not found is never changed. A found folder is changed when
 * the update is forced, when it has no last message id yet, or when isNewer returns true. Before
 * the change, saveUndo records the folder row selected by the same query, and the updated row
 * count is returned. Without a change, the response carries 0 and the result of getUndoInfo. An
 * SQLException is returned inside the response instead of being thrown.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "UpdateFolderLastMessageId", logLevel = Level.D)
public class UpdateFolderLastMessageId extends AbstractDaoCommand<UpdateFolderLastMessageId.Params, MailBoxFolder, Integer> {


    public UpdateFolderLastMessageId(Context context, Params params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) {
        try {
            QueryBuilder<MailBoxFolder, Integer> builder = dao.queryBuilder();
            builder
                    .where()
                    .eq("_id", getParams().folderId)
                    .and()
                    .eq("account", getParams().getMailboxContext().getProfile().getLogin());
            // null when no folder with that id belongs to this account, which leads to the 0
            // response.
            MailBoxFolder mailBoxFolder = builder.queryForFirst();

            if (mailBoxFolder != null
                && (getParams().getForceSet()
                    || mailBoxFolder.getLastMessageId() == null
                    || isNewer(mailBoxFolder.getLastMessageId(), getParams().lastMessageId))) {
                // The snapshot is taken before the new value is set, and it reuses the builder, so
                // the undo data holds the old row of exactly this folder.
                saveUndo("folder", MailBoxFolder.class, builder);
                mailBoxFolder.setLastMessageId(getParams().lastMessageId);
                int update = dao.update(mailBoxFolder);
                return new AsyncDbHandler.CommonResponse<>(update);
            }
            return new AsyncDbHandler.CommonResponse<>(0, getUndoInfo());
        } catch (SQLException e) {
            return new AsyncDbHandler.CommonResponse<>(e);
        }
    }

    /**
     * Compares the ids as plain strings: it is true when the stored id sorts after the new one.
     * For example, stored "b" and new "a" give true, and stored "9" and new "10" also give true.
     */
    private boolean isNewer(String oldId, String newId) {
        return oldId.compareTo(newId) > 0;
    }

    public static class Params extends CommandParams {
        final long folderId;
        final String lastMessageId;
        final boolean forceSet;

        public Params(MailboxContext mailboxContext, long folderId, String lastMessageId, boolean forceSet) {
            super(mailboxContext);
            this.folderId = folderId;
            this.lastMessageId = lastMessageId;
            this.forceSet = forceSet;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            return folderId == params.folderId
                    && forceSet == params.forceSet
                    && !(lastMessageId != null ? !lastMessageId.equals(params.lastMessageId) : params.lastMessageId != null);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // The long folder id is folded into an int by XORing its high and low 32 bits.
            result = 31 * result + (int) (folderId ^ (folderId >>> 32));
            result = 31 * result + (lastMessageId != null ? lastMessageId.hashCode() : 0);
            result = 31 * result + (forceSet ? 1 : 0);
            return result;
        }

        public boolean getForceSet() {
            return forceSet;
        }
    }
}
