package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Merges the folder list like {@link MergeFolders}; the response lists the folders that were added
 * or changed, so a sync can go on with only those.
 */
public class MergeFoldersGetChanged extends MergeFolders {

    public MergeFoldersGetChanged(Context context, MergeChunkParams<MailBoxFolder> params) {
        super(context, params);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> createResponse(List<MailBoxFolder> items, ChangeTracker<MailBoxFolder> tracker) {
        List<MailBoxFolder> changed = tracker.getAddedAndChanged();
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(changed, changed.size(), tracker);
    }
}
