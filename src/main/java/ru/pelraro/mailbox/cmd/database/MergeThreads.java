package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Merges a page of the threads of a folder into the database: each thread row is added or
 * updated, and so is its representation in the folder (the thread as the folder shows it). A
 * thread that left the folder loses its representation there; the thread row stays for the other
 * folders it is in. Representations with unsynced local changes keep their local state.
 */
public class MergeThreads extends MergeChunkToDb<MergeThreads.MergeThreadsParams, MailThread, Integer> {

    public MergeThreads(Context context, MergeThreadsParams params) {
        super(context, MailThread.class, params);
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailThread> createMergerDelegate(Dao<MailThread, Integer> dao) {
        Dao<MailThreadRepresentation, Integer> representations = getDao(MailThreadRepresentation.class);
        return new ThreadsMergerDelegate(dao, representations, getParams().getAccount(), getParams().getFolderId());
    }

    @Override
    protected void prepareItems(List<MailThread> threads) {
        for (MailThread thread : threads) {
            thread.setAccountName(getParams().getAccount());
        }
    }

    @Override
    protected boolean deleteTopTail() {
        return getParams().isDeleteTop();
    }

    @Override
    protected boolean deleteBottomTail() {
        return getParams().isDeleteBottom();
    }

    /**
     * The threads of a page, their folder and whether the page is the top and the end of the
     * folder.
     */
    public static class MergeThreadsParams extends MergeChunkParams<MailThread> {
        private final long mFolderId;
        private final boolean mDeleteTop;
        private final boolean mDeleteBottom;

        public MergeThreadsParams(List<MailThread> threads, long folderId, String account, boolean deleteTop, boolean deleteBottom) {
            super(threads, account);
            mFolderId = folderId;
            mDeleteTop = deleteTop;
            mDeleteBottom = deleteBottom;
        }

        /**
         * A page loaded at the given offset of a folder: the first page is its top, a page
         * shorter than the limit its end.
         */
        public MergeThreadsParams(List<MailThread> threads, LoadMailsParams<Long> params, int offset) {
            this(threads, params.getContainerId(), params.getAccount(), offset == 0, threads.size() < params.getLimit());
        }

        public long getFolderId() {
            return mFolderId;
        }

        public boolean isDeleteTop() {
            return mDeleteTop;
        }

        public boolean isDeleteBottom() {
            return mDeleteBottom;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            MergeThreadsParams that = (MergeThreadsParams) o;
            return mFolderId == that.mFolderId && mDeleteTop == that.mDeleteTop && mDeleteBottom == that.mDeleteBottom;
        }

        @Override
        public int hashCode() {
            int result = 31 * super.hashCode() + (int) (mFolderId ^ (mFolderId >>> 32));
            return 31 * (31 * result + (mDeleteTop ? 1 : 0)) + (mDeleteBottom ? 1 : 0);
        }
    }

    /**
     * The stored range is the account's threads that have a representation in the folder, newest
     * (largest server id) first, as MailThread orders itself.
     */
    private static class ThreadsMergerDelegate extends DbMergerDelegate<MailThread, Integer> {
        private final Dao<MailThreadRepresentation, Integer> mRepresentations;
        private final String mAccount;
        private final long mFolderId;

        ThreadsMergerDelegate(Dao<MailThread, Integer> dao, Dao<MailThreadRepresentation, Integer> representations,
                              String account, long folderId) {
            super(dao);
            mRepresentations = representations;
            mAccount = account;
            mFolderId = folderId;
        }

        private QueryBuilder<MailThreadRepresentation, Integer> threadsInFolder() throws SQLException {
            QueryBuilder<MailThreadRepresentation, Integer> query = mRepresentations.queryBuilder();
            query.selectColumns(MailThreadRepresentation.COL_NAME_MAIL_THREAD).where()
                    .eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, mFolderId);
            return query;
        }

        private Where<MailThread, Integer> accountThreadsInFolder(QueryBuilder<MailThread, Integer> query) throws SQLException {
            return query.where().eq(MailThread.COL_NAME_ACCOUNT, mAccount)
                    .and().in(MailThread.COL_NAME_GENERATED_ID, threadsInFolder());
        }

        @Override
        protected PreparedQuery<MailThread> prepareCorrespondingRangeQuery(QueryBuilder<MailThread, Integer> builder, MailThread top,
                                                                       MailThread last, List<MailThread> page) throws SQLException {
            builder.orderBy(MailThread.COL_NAME_ID, false);
            accountThreadsInFolder(builder).and().le(MailThread.COL_NAME_ID, top.getId()).and().ge(MailThread.COL_NAME_ID, last.getId());
            return builder.prepare();
        }

        @Override
        public long getWholeDatasetSize() {
            try {
                return accountThreadsInFolder(getDao().queryBuilder()).countOf();
            } catch (SQLException e) {
                return 0;
            }
        }

        @Override
        public boolean hasElement(MailThread thread) {
            try {
                return accountThreadsInFolder(getDao().queryBuilder()).and().eq(MailThread.COL_NAME_ID, thread.getId()).countOf() > 0;
            } catch (SQLException e) {
                return false;
            }
        }

        @Override
        public void onElementAdded(MailThread thread, int where) {
            try {
                MailThread stored = getDao().queryBuilder().where().eq(MailThread.COL_NAME_ID, thread.getId())
                        .and().eq(MailThread.COL_NAME_ACCOUNT, mAccount).queryForFirst();
                if (stored == null) {
                    getDao().create(thread);
                } else {
                    thread.setGeneratedId(stored.getGeneratedId());
                    getDao().update(thread);
                }
                storeRepresentation(thread);
                mAdded++;
            } catch (SQLException e) {
                throw new IllegalStateException("Can't add thread", e);
            }
        }

        @Override
        public void onElementChanged(MailThread thread, MailThread stored, int where) {
            try {
                thread.setGeneratedId(stored.getGeneratedId());
                getDao().update(thread);
                storeRepresentation(thread);
                mChanged++;
            } catch (SQLException e) {
                throw new IllegalStateException("Can't update thread", e);
            }
        }

        @Override
        public void onElementsDeleted(List<MailThread> threads, int where) {
            List<Integer> ids = new ArrayList<Integer>();
            for (MailThread thread : threads) {
                ids.add(thread.getGeneratedId());
            }
            mRemoved += deleteRepresentations(ids.isEmpty() ? null : ids, null, false);
        }

        @Override
        public int removeTop(MailThread first) {
            return deleteRepresentations(null, first, true);
        }

        @Override
        public int removeBottom(MailThread last) {
            return deleteRepresentations(null, last, false);
        }

        /**
         * Deletes the folder's representations without local changes: of the given threads, or
         * of the threads beyond the edge (newer when top), or all when there is neither.
         */
        private int deleteRepresentations(List<Integer> threadIds, MailThread edge, boolean top) {
            try {
                DeleteBuilder<MailThreadRepresentation, Integer> delete = mRepresentations.deleteBuilder();
                Where<MailThreadRepresentation, Integer> where = delete.where().eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, mFolderId)
                        .and().eq(MailThreadRepresentation.COL_NAME_CHANGES, 0);
                QueryBuilder<MailThread, Integer> threads = getDao().queryBuilder();
                Where<MailThread, Integer> threadWhere = threads.selectColumns(MailThread.COL_NAME_GENERATED_ID).where()
                        .eq(MailThread.COL_NAME_ACCOUNT, mAccount);
                if (threadIds != null) {
                    threadWhere.and().in(MailThread.COL_NAME_GENERATED_ID, threadIds);
                } else if (edge != null) {
                    if (top) {
                        threadWhere.and().gt(MailThread.COL_NAME_ID, edge.getId());
                    } else {
                        threadWhere.and().lt(MailThread.COL_NAME_ID, edge.getId());
                    }
                }
                where.and().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, threads);
                return delete.delete();
            } catch (SQLException e) {
                return 0;
            }
        }

        /**
         * Adds or updates the thread's representation in the folder; one with unsynced local
         * changes keeps its local read and flag state and its changes.
         */
        private void storeRepresentation(MailThread thread) throws SQLException {
            for (MailThreadRepresentation representation : thread.getMailThreadRepresentations()) {
                if (representation.getFolderId() != mFolderId) {
                    continue;
                }
                representation.setMailThread(thread);
                MailThreadRepresentation stored = mRepresentations.queryBuilder().where()
                        .eq(MailThreadRepresentation.COL_NAME_MAIL_THREAD, thread.getGeneratedId())
                        .and().eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, mFolderId).queryForFirst();
                if (stored == null) {
                    mRepresentations.create(representation);
                } else {
                    representation.setId(stored.getId());
                    if (stored.getLocalChangesBitmask() != 0) {
                        representation.setLocalChangesBitmask(stored.getLocalChangesBitmask());
                        representation.setUnreadCount(stored.getUnreadCount());
                        representation.setUnread(stored.isUnread());
                        representation.setFlaggedCount(stored.getFlaggedCount());
                    }
                    mRepresentations.update(representation);
                }
            }
        }

        @Override
        public void mapFrom(MailThread source, MailThread target) {
            target.setMessagesCount(source.getMessagesCount());
            target.setPriority(source.getPriority());
        }
    }
}
