package ru.pelraro.mailbox.content;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ru.pelraro.mailbox.cmd.database.TableQueryRegistry;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs database requests of the DAO commands. A request runs in one transaction on the thread of
 * the command (the DATABASE pool), so a merge of many rows is written at once or not at all; its
 * outcome, or the error that stopped it, comes back as a {@link CommonResponse}.
 */
@LogConfig(logLevel = Level.D, logTag = "AsyncDbHandler")
public class AsyncDbHandler {

    private static final Log LOG = Log.getLog(AsyncDbHandler.class);

    /**
     * One request against the DAO of an entity.
     */
    public interface CustomRequest<T, ID> {
        CommonResponse<T, ID> request(Dao<T, ID> dao) throws SQLException;
    }

    /**
     * Runs the request on the calling thread and waits for it.
     *
     * @throws InterruptedException when the calling thread was interrupted before the request ran
     */
    public <T, ID> CommonResponse<T, ID> customRequestBlocking(final Dao<T, ID> dao, final CustomRequest<T, ID> request)
            throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException("request " + request + " interrupted before start");
        }
        if (dao == null) {
            return new CommonResponse<T, ID>(new SQLException("no dao for request " + request));
        }
        try {
            CommonResponse<T, ID> response = TransactionManager.callInTransaction(dao.getConnectionSource(),
                    new Callable<CommonResponse<T, ID>>() {
                        @Override
                        public CommonResponse<T, ID> call() throws Exception {
                            return request.request(dao);
                        }
                    });
            return response != null ? response : new CommonResponse<T, ID>(0);
        } catch (SQLException e) {
            LOG.e("request " + request + " failed", e);
            return new CommonResponse<T, ID>(e);
        } catch (RuntimeException e) {
            LOG.e("request " + request + " failed", e);
            return new CommonResponse<T, ID>(e);
        }
    }

    /**
     * The outcome of a database request: the entities it read (one item or a list), the number of
     * rows it touched, a payload of any other type, the undo information of the rows it changed,
     * or the error that stopped it.
     */
    public static class CommonResponse<T, ID> {

        private T mItem;
        private List<T> mList;
        private int mCount;
        private Object mObj;
        private Throwable mError;
        private TableQueryRegistry mUndoHolder;

        public CommonResponse(int count) {
            mCount = count;
        }

        public CommonResponse(int count, TableQueryRegistry undoHolder) {
            mCount = count;
            mUndoHolder = undoHolder;
        }

        public CommonResponse(Throwable error) {
            mError = error;
        }

        /**
         * One item, or a payload of another type, which {@link #getObj()} returns.
         */
        @SuppressWarnings("unchecked")
        public CommonResponse(Object value) {
            mObj = value;
            mItem = (T) value;
            mCount = value != null ? 1 : 0;
        }

        public CommonResponse(T item, int count) {
            mItem = item;
            mObj = item;
            mCount = count;
        }

        public CommonResponse(List<T> list) {
            this(list, list != null ? list.size() : 0, null);
        }

        public CommonResponse(List<T> list, int count, Object obj) {
            mList = list;
            mCount = count;
            mObj = obj;
        }

        public boolean isFailed() {
            return mError != null;
        }

        public Throwable getError() {
            return mError;
        }

        public int getCount() {
            return mCount;
        }

        public T getItem() {
            if (mItem == null && mList != null && !mList.isEmpty()) {
                return mList.get(0);
            }
            return mItem;
        }

        /**
         * The list read; a response of one item gives a list of it, and one of no entity an
         * empty list.
         */
        public List<T> getList() {
            if (mList != null) {
                return mList;
            }
            return mItem != null ? Collections.singletonList(mItem) : Collections.<T>emptyList();
        }

        @SuppressWarnings("unchecked")
        public <O> O getObj() {
            return (O) mObj;
        }

        public TableQueryRegistry getUndoHolder() {
            return mUndoHolder;
        }

        @Override
        public String toString() {
            return "CommonResponse{count=" + mCount + ", item=" + mItem + ", list="
                    + (mList != null ? mList.size() : null) + ", obj=" + mObj + ", error=" + mError + "}";
        }
    }
}
