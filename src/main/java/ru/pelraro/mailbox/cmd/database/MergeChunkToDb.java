package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.Identifier;

/**
 * Merges one page of items loaded from the server into the database, in one transaction: the
 * page is sorted the way the stored range is, matched against it, and items are added, changed
 * or removed through the merger delegate of the subclass. What changed is recorded by a
 * {@link ChangeTracker}, which the response carries as its object (a {@link ChangeSourceProvider}).
 */
@ExecutionPool(pool = "DATABASE")
public abstract class MergeChunkToDb<P extends MergeChunkToDb.MergeChunkParams<T>, T extends Identifier<?>, ID>
        extends AbstractDaoCommand<P, T, ID> {

    public MergeChunkToDb(Context context, Class<T> entityType, P params) {
        super(context, entityType, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, ID> request(final Dao<T, ID> dao) throws SQLException {
        // AsyncDbHandler runs each request in one transaction; a nested one is never ended by
        // ORMLite 5.1 on Android, and keeps the database locked for every other thread
        ContentMerger.ContentMergerDelegate<T> delegate = createMergerDelegate(dao);
        ChangeTracker<T> tracker = new ChangeTracker<T>();
        List<T> items = new ArrayList<T>(getParams().getItems());
        prepareItems(items);
        Collections.sort(items, delegate.getComparator());
        new ContentMerger<T>(deleteTopTail(), deleteBottomTail(), new TrackingDelegate<T>(delegate, tracker)).merge(items);
        return createResponse(items, tracker);
    }

    protected abstract ContentMerger.ContentMergerDelegate<T> createMergerDelegate(Dao<T, ID> dao) throws SQLException;

    /**
     * Fills in what the server leaves out of the items before they are merged.
     */
    protected void prepareItems(List<T> items) {
    }

    /**
     * Whether stored items above the page (newer than its first item) are gone from the server.
     */
    protected boolean deleteTopTail() {
        return true;
    }

    /**
     * Whether stored items below the page (older than its last item) are gone from the server.
     */
    protected boolean deleteBottomTail() {
        return true;
    }

    protected AsyncDbHandler.CommonResponse<T, ID> createResponse(List<T> items, ChangeTracker<T> tracker) {
        return new AsyncDbHandler.CommonResponse<T, ID>(items, items.size(), tracker);
    }

    /**
     * The items of a page and the account they belong to.
     */
    public static class MergeChunkParams<T> {
        private final List<T> mItems;
        private final String mAccount;

        public MergeChunkParams(List<T> items, String account) {
            mItems = items;
            mAccount = account;
        }

        public List<T> getItems() {
            return mItems;
        }

        public String getAccount() {
            return mAccount;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MergeChunkParams<?> that = (MergeChunkParams<?>) o;
            return (mItems != null ? mItems.equals(that.mItems) : that.mItems == null)
                    && (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null);
        }

        @Override
        public int hashCode() {
            int result = mItems != null ? mItems.hashCode() : 0;
            return 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
        }
    }

    /**
     * Passes every merge step to the real delegate and records the step in the tracker.
     */
    private static class TrackingDelegate<T extends Identifier<?>> extends ContentMerger.ContentMergerDelegate<T> {
        private final ContentMerger.ContentMergerDelegate<T> mDelegate;
        private final ChangeTracker<T> mTracker;

        TrackingDelegate(ContentMerger.ContentMergerDelegate<T> delegate, ChangeTracker<T> tracker) {
            super(delegate.getComparator());
            mDelegate = delegate;
            mTracker = tracker;
        }

        @Override
        public boolean isSkipped(T container) {
            return mDelegate.isSkipped(container);
        }

        @Override
        public void onElementsDeleted(List<T> diff, int i) {
            mDelegate.onElementsDeleted(diff, i);
            for (T item : diff) {
                mTracker.removed(item);
            }
        }

        @Override
        public void onElementChanged(T container, T containerInDb, int j) {
            mDelegate.onElementChanged(container, containerInDb, j);
            mTracker.changed(containerInDb, container);
        }

        @Override
        public void onElementAdded(T element, int i) {
            mDelegate.onElementAdded(element, i);
            mTracker.added(element, new InsertPosition(i));
        }

        @Override
        public void onElementNotChanged(T container, T containerInDb, int j) {
            mDelegate.onElementNotChanged(container, containerInDb, j);
        }

        @Override
        public Comparator<T> getComparator() {
            return mDelegate.getComparator();
        }

        @Override
        public void onMergeStarted(List<T> content) {
            mDelegate.onMergeStarted(content);
        }

        @Override
        public void onMergeCompleted() {
            mDelegate.onMergeCompleted();
        }

        @Override
        public long getWholeDatasetSize() {
            return mDelegate.getWholeDatasetSize();
        }

        @Override
        public List<T> getCorrespondingRange(T first, T last, List<T> messages) {
            return mDelegate.getCorrespondingRange(first, last, messages);
        }

        @Override
        public boolean hasElement(T container) {
            return mDelegate.hasElement(container);
        }

        @Override
        public int removeTop(T lastMessageFromPage) {
            int removed = mDelegate.removeTop(lastMessageFromPage);
            mTracker.removedRows(removed);
            return removed;
        }

        @Override
        public int removeBottom(T lastMessageFromPage) {
            int removed = mDelegate.removeBottom(lastMessageFromPage);
            mTracker.removedRows(removed);
            return removed;
        }
    }
}
