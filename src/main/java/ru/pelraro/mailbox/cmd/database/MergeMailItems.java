package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Merges one page of messages of a container (a folder, a thread, a search) into the stored
 * messages. The first page (offset 0) is the top of the container, so stored messages newer
 * than it are gone; a page shorter than the limit is its end, so stored messages older than it
 * are gone. The response object is a {@link MergeResult}.
 */
public abstract class MergeMailItems extends MergeChunkToDb<MergeMailItems.MergeItemsParams<MailMessage>, MailMessage, Integer> {

    public MergeMailItems(Context context, MergeItemsParams<MailMessage> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    protected void prepareItems(List<MailMessage> items) {
        for (MailMessage message : items) {
            if (message.getAccountName() == null) {
                message.setAccountName(getParams().getAccount());
            }
        }
    }

    @Override
    protected boolean deleteTopTail() {
        return getParams().getOffset() == 0;
    }

    @Override
    protected boolean deleteBottomTail() {
        return getParams().getItems().size() < getParams().getLoadParams().getLimit();
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailMessage, Integer> createResponse(List<MailMessage> items, ChangeTracker<MailMessage> tracker) {
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(items, items.size(), createResult(items, tracker));
    }

    protected MergeResult<MailMessage> createResult(List<MailMessage> items, ChangeTracker<MailMessage> tracker) {
        return new MergeResult<MailMessage>(tracker, null, false);
    }

    /**
     * A page of messages, the load it came from and its offset in the container.
     */
    public static class MergeItemsParams<T> extends MergeChunkParams<T> {
        private final LoadMailsParams<?> mLoadParams;
        private final int mOffset;

        public MergeItemsParams(List<T> items, LoadMailsParams<?> loadParams, int offset) {
            super(items, loadParams.getAccount());
            mLoadParams = loadParams;
            mOffset = offset;
        }

        public LoadMailsParams<?> getLoadParams() {
            return mLoadParams;
        }

        public int getOffset() {
            return mOffset;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            MergeItemsParams<?> that = (MergeItemsParams<?>) o;
            return mOffset == that.mOffset && mLoadParams.equals(that.mLoadParams);
        }

        @Override
        public int hashCode() {
            return 31 * (31 * super.hashCode() + mLoadParams.hashCode()) + mOffset;
        }
    }

    /**
     * What a merge of messages changed, and what the folder should remember of it: the id of the
     * oldest message loaded (UpdateFolderLastMessageId keeps the oldest), or that it has none any
     * more.
     */
    public static class MergeResult<T> implements ChangeSourceProvider<T> {
        private final ChangeTracker<T> mTracker;
        private final String mLastMessageId;
        private final boolean mUpdateNeeded;

        public MergeResult(ChangeTracker<T> tracker, String lastMessageId, boolean updateNeeded) {
            mTracker = tracker;
            mLastMessageId = lastMessageId;
            mUpdateNeeded = updateNeeded;
        }

        public String getLastMessageId() {
            return mLastMessageId;
        }

        /**
         * True when the last message id must be stored even though it is null.
         */
        public boolean isUpdateNeeded() {
            return mUpdateNeeded;
        }

        @Override
        public boolean hasChanges() {
            return mTracker.hasChanges();
        }

        @Override
        public List<ChangeSource<T>> getChangeSources() {
            return mTracker.getChangeSources();
        }
    }
}
