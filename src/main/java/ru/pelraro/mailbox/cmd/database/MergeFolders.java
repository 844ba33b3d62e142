package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Merges the account's folder list loaded from the server into the stored folders: the list is
 * the whole set, so stored folders it no longer has are removed.
 */
public class MergeFolders extends MergeChunkToDb<MergeChunkToDb.MergeChunkParams<MailBoxFolder>, MailBoxFolder, Integer> {

    private static final Comparator<MailBoxFolder> BY_ID = new Comparator<MailBoxFolder>() {
        @Override
        public int compare(MailBoxFolder lhs, MailBoxFolder rhs) {
            return lhs.getId().compareTo(rhs.getId());
        }
    };

    public MergeFolders(Context context, MergeChunkParams<MailBoxFolder> params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailBoxFolder> createMergerDelegate(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        return new MailboxFolderMergerDelegate(this, dao, BY_ID);
    }

    @Override
    protected void prepareItems(List<MailBoxFolder> folders) {
        for (MailBoxFolder folder : folders) {
            if (folder.getAccountName() == null) {
                folder.setAccountName(getParams().getAccount());
            }
        }
    }
}
