/*
 * Merges a folder list into the database and hands the folders that changed back to the command
 * that owns this handler. createMerger builds a MergeFoldersGetChanged for the given folders and
 * account. When the owner later runs that command, dispatchResult reads the changed-folder list
 * from its response, removes the owner's current container from it and stores the rest through
 * owner.setMails.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFoldersGetChanged;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class ChangedFoldersHandler<T extends Identifier<String>, ID extends Comparable<ID>> {

    /**
     * Command that receives the filtered list; its getContainer is read at dispatch time, so the
     * folder removed is whichever one it holds then.
     */
    private final CheckNewInAllFolders<T, ID> owner;
    private final String accountName;
    private final Context context;

    public ChangedFoldersHandler(Context context, String accountName, CheckNewInAllFolders<T, ID> owner) {
        this.context = context;
        this.accountName = accountName;
        this.owner = owner;
    }

    public MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailBoxFolder>, ?, Integer> createMerger(List<MailBoxFolder> folders) {
        return new MergeFoldersGetChanged(context, new MergeChunkToDb.MergeChunkParams<MailBoxFolder>(folders, accountName));
    }

    /**
     * Called with every command the owner executes; only a non-null, non-failed
     * MergeFoldersGetChanged response has any effect, and any other response is ignored.
     */
    public <V> void dispatchResult(BaseCommand<?, V> command, V response) {
        if (isMergeResponse(command, response)) {
            // The list is filtered in place, so the same list object taken from the response is
            // the one handed to the owner.
            List<MailBoxFolder> changedFolders = ((AsyncDbHandler.CommonResponse) response).getList();
            removeFolder(changedFolders, owner.getContainer());
            owner.setMails(changedFolders);
        }
    }

    private <V> boolean isMergeResponse(BaseCommand<?, V> command, V response) {
        return command instanceof MergeFoldersGetChanged && !(response == null || ((AsyncDbHandler.CommonResponse<?, ?>) response).isFailed());
    }

    /**
     * CollectionUtils.filter keeps only the elements for which evaluate returns true, so every
     * element equal to target is dropped; a null list is left untouched by filter.
     */
    private void removeFolder(List<MailBoxFolder> folders, final MailBoxFolder target) {
        CollectionUtils.filter(folders, new Predicate() {
            @Override
            public boolean evaluate(Object o) {
                return isOtherFolder((MailBoxFolder) o);
            }

            public boolean isOtherFolder(MailBoxFolder folder) {
                return !folder.equals(target);
            }
        });
    }
}
