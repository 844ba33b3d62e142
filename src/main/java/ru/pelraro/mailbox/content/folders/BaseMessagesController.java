/*
 * Shared base for screens that show mail items in a RecyclerView inside a pull-to-refresh layout.
 * The constructor registers this controller with the list decoration, takes the RecyclerView from
 * the layout's first child and attaches the decoration to it. Subclasses supply the adapters, the
 * header event receiver and the per-item header info. destroy and onControllerApplied both call
 * into getMailsAdapter, so that method must return a live adapter whenever either runs.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import ru.pelraro.fragments.adapter.EndlessRegularAdapter;
import ru.pelraro.fragments.adapter.MailMessagesObserverAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.HeadersEvent;
import ru.pelraro.fragments.mailbox.HeadersListener;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailsListDecoration;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.pulltorefresh.SwipeRefreshLayout;

public abstract class BaseMessagesController<T extends MailItem<?>, V extends BaseMessagesController.OnRefreshControllerCallback<T>> implements MailsListDecoration.HeaderAnimationCallback {

    private final SwipeRefreshLayout mSwipeRefreshLayout;
    private final RecyclerView mRecyclerView;
    private final V mCallback;
    private final Context mContext;
    private final MailsListDecoration mMailsDecor;
    private final HeadersListener mAccessor;
    private final EditModeController mEditModeController;

    BaseMessagesController(SwipeRefreshLayout swipeRefreshLayout,
                           V callback,
                           MailsListDecoration decoration,
                           EditModeController editModeController,
                           HeadersListener headersAccessor,
                           Context context) {
        mEditModeController = editModeController;
        mContext = context;
        mSwipeRefreshLayout = swipeRefreshLayout;
        mCallback = callback;
        mMailsDecor = decoration;
        // Registering here means decoration animations call back into onAnimationUpdate, which
        // redraws the list.
        mMailsDecor.setCallback(BaseMessagesController.this);
        // Must follow the assignments of mSwipeRefreshLayout and mMailsDecor, since
        // initRecyclerView reads both. It runs inside the constructor, so an override in a
        // subclass still sees that subclass's own fields unset.
        mRecyclerView = initRecyclerView();
        mAccessor = headersAccessor;
    }

    protected RecyclerView initRecyclerView() {
        RecyclerView recyclerView = findRecyclerView();
        recyclerView.addItemDecoration(mMailsDecor);
        return recyclerView;
    }

    private RecyclerView findRecyclerView() {
        // The RecyclerView must be the first child: an empty layout, or any other first view,
        // throws IllegalStateException.
        if (mSwipeRefreshLayout.getChildCount() > 0 && mSwipeRefreshLayout.getChildAt(0) instanceof RecyclerView) {
            return (RecyclerView) mSwipeRefreshLayout.getChildAt(0);
        }
        throw new IllegalStateException("SwipeRefreshView must contains RecyclerView as first child");
    }

    public HeadersListener getHeadersAccessor() {
        return mAccessor;
    }

    public abstract HeadersEvent.AdapterProvider<T> getReceiver();

    public abstract MailMessagesObserverAdapter<T, ?> getMailsAdapter();

    public abstract EndlessRegularAdapter<? extends MailMessagesObserverAdapter<T, ?>> getEndlessAdapter();

    public MailsListDecoration getMailsDecor() {
        return mMailsDecor;
    }

    /**
     * Stale selections are cleared first, then the decoration is detached from the list and
     * released.
     */
    public void destroy() {
        getMailsAdapter().removeStaleSelections();
        mRecyclerView.removeItemDecoration(mMailsDecor);
        mMailsDecor.release();
    }

    public void onControllerApplied() {
        getMailsAdapter().findMatchIndex();
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public Context getContext() {
        return mContext;
    }

    public V getCallback() {
        return mCallback;
    }

    /**
     * Looks the manager up from the stored context on every call rather than caching it.
     */
    public CommonDataManager getDataManager() {
        return CommonDataManager.from(mContext);
    }

    public abstract String getMailItemClickName();

    /**
     * The default title is just the count: 3 selected items give "3".
     */
    public String buildEditModeTitle(int selectedCount) {
        return String.valueOf(selectedCount);
    }

    public void startRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
    }

    public void stopRefresh() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onAnimationUpdate() {
        // Item decorations are recomputed before the redraw, so each animation frame draws the
        // decoration at its updated position.
        mRecyclerView.invalidateItemDecorations();
        mRecyclerView.invalidate();
    }

    public EditModeController getEditModeController() {
        return mEditModeController;
    }

    public abstract MailViewFragment.HeaderInfo<?> getHeaderInfoFromItem(T item);

    /**
     * Receives refresh progress: a start signal, each batch of updated items, and completion.
     */
    public interface OnRefreshControllerCallback<T extends MailItem<?>> {
        void onRefreshHeadersStarted();

        void onUpdateHeadersComplete(List<T> newItems);

        void onRefreshHeadersComplete();
    }
}
