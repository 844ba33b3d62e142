/*
 * Loads the folders that a batch of new-mail pushes point to and pairs each push with its folder.
 * request collects the folder id of every push, fetches the MailBoxFolder rows with those ids for
 * one account in a single IN query, then walks the pushes in their given order and matches each
 * one to a loaded folder in memory. The response holds one Entity.FolderAndPush per push, in push
 * order, and the folder in a pair is null when no loaded row matched.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.push.Entity;
import ru.pelraro.util.push.NewMailPush;

@ExecutionPool(pool = "DATABASE")
public class GroupPushAndFoldersCommand extends AbstractDaoCommand<GroupPushAndFoldersCommand.FoldersParams, MailBoxFolder, Long> {

    public GroupPushAndFoldersCommand(Context context, FoldersParams params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Long> request(Dao<MailBoxFolder, Long> daoDelegate) throws SQLException {
        final List<Long> folderIds = getFolderIds(getParams().pushes);
        final QueryBuilder<MailBoxFolder, Long> queryBuilder = daoDelegate.queryBuilder();
        // The query is limited to FoldersParams.account, but findFolder matches on each push's own
        // profile id, so a push whose profile id differs from this account is paired with a null
        // folder.
        queryBuilder.where().in("_id", folderIds).and().eq("account", getParams().account);
        // Several pushes may share a folder id: the IN query returns that folder once and
        // pairFoldersAndPushes reuses it for each of those pushes.
        final List<Entity.FolderAndPush> foldersAndPushes = pairFoldersAndPushes(queryBuilder.query(), getParams().pushes);
        // The (Object) cast selects the constructor that takes a plain object, so the list of
        // pairs is not handed over as typed MailBoxFolder rows.
        return new AsyncDbHandler.CommonResponse<>((Object) foldersAndPushes);
    }

    @NonNull
    private List<Entity.FolderAndPush> pairFoldersAndPushes(List<MailBoxFolder> folders, List<NewMailPush> pushes) {
        final List<Entity.FolderAndPush> foldersAndPushes = new ArrayList<>();
        for (NewMailPush push : pushes) {
            final MailBoxFolder folder = findFolder(push, folders);
            foldersAndPushes.add(new Entity.FolderAndPush(folder, push));
        }
        return foldersAndPushes;
    }

    private List<Long> getFolderIds(List<NewMailPush> newMailPushes) {
        final List<Long> folderIds = new ArrayList<>();
        for (NewMailPush push : newMailPushes) {
            folderIds.add(push.getFolderId());
        }
        return folderIds;
    }

    @Nullable
    private MailBoxFolder findFolder(NewMailPush push, List<MailBoxFolder> folders) {
        MailBoxFolder folder = null;
        for (MailBoxFolder f : folders) {
            if (f.getAccountName().equals(push.getProfileId())
                    && f.getId().equals(push.getFolderId())) {
                folder = f;
                break;
            }
        }

        return folder;
    }

    /**
     * Command input: the pushes to pair and the account that the folder query is restricted to.
     */
    public static class FoldersParams {
        private final List<NewMailPush> pushes;
        private final String account;

        public FoldersParams(List<NewMailPush> pushes, String account) {
            this.pushes = pushes;
            this.account = account;
        }
    }
}
