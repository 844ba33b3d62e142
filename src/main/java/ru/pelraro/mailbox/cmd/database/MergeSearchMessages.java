package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Stores a page of search results: messages not stored yet are added as headers, nothing stored
 * is removed, since a search sees only part of each folder.
 */
public class MergeSearchMessages extends MergeMailItems {

    public MergeSearchMessages(Context context, MergeItemsParams<MailMessage> params) {
        super(context, params);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected ContentMerger.ContentMergerDelegate<MailMessage> createMergerDelegate(Dao<MailMessage, Integer> dao) {
        return new SearchMailsMergerDelegate(dao);
    }

    @Override
    protected boolean deleteTopTail() {
        return false;
    }

    @Override
    protected boolean deleteBottomTail() {
        return false;
    }
}
