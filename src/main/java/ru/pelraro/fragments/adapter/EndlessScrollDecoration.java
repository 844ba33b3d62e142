/*
 * Drives paging for an endless list: on each draw it reads the last visible position from a
 * LinearLayoutManager and decides whether to ask its LoadCallback for more items or for a first
 * load. It registers itself with the wrapper as state and click listener, so loading changes and
 * retry clicks feed the same decision. lastLoadedCount and needsLoad hold back a repeat load until
 * the count changes, loading restarts or the network returns.
 */
package ru.pelraro.fragments.adapter;

import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.NetworkStateListener;

public class EndlessScrollDecoration extends RecyclerView.ItemDecoration implements View.OnClickListener, EndlessScrollListener,
        EndlessAdapter.EndlessStateListener, NetworkStateListener {

    /**
     * Default callback: asking for more passes the inner adapter's item count to the wrapper
     * callback's onLoadError, and an empty list asks it to refresh.
     */
    private static class ScrollLoadCallback implements LoadCallback {
        private final EndlessAdapter<?> wrapper;
        private final RecyclerView.Adapter<?> adapter;

        ScrollLoadCallback(EndlessAdapter<?> wrapper, RecyclerView.Adapter<?> adapter) {
            this.wrapper = wrapper;
            this.adapter = adapter;
        }

        @Override
        public void onLoadMore() {
            wrapper.getCallback().onLoadError(adapter.getItemCount());
        }

        @Override
        public void onLoadEmpty() {
            wrapper.getCallback().onRefresh();
        }
    }

    private final EndlessAdapter<?> wrapper;
    private final RecyclerView.Adapter<?> recyclerAdapter;
    private int lastLoadedCount = 0;
    private boolean needsLoad = false;
    private final LoadCallback callback;
    private boolean loading = false;
    private boolean networkAvailable;

    public EndlessScrollDecoration(EndlessAdapter<?> wrapper, RecyclerView.Adapter<?> adapter) {
        this(wrapper, adapter, new ScrollLoadCallback(wrapper, adapter));
    }

    public EndlessScrollDecoration(EndlessAdapter<?> wrapper, RecyclerView.Adapter<?> adapter, LoadCallback callback){
        this.wrapper = wrapper;
        this.recyclerAdapter = adapter;
        wrapper.setStateListener(this);
        wrapper.setClickListener(this);
        this.callback = callback;
        // Network state is sampled once here and afterwards changes only through
        // onNetworkStateChanged.
        this.networkAvailable = FileSizeFormatter.isNetworkAvailable(wrapper.getContext());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Frames whose layout changed structure are skipped; the next draw checks again.
        if (state.didStructureChange()) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        onPositionVisible(lastVisiblePosition);
    }

    @Override
    public void onClick(View v) {
        if(networkAvailable) {
            // Passes the inner count as the position, which must stay below the wrapper's count or
            // onPositionVisible throws.
            onPositionVisible(recyclerAdapter.getItemCount());
        }
    }

    @Override
    public void onPositionVisible(int lastVisiblePosition) {
        if (!wrapper.isEnabled()) {
            return;
        }
        if (lastVisiblePosition >= wrapper.getItemCount()) {
            throw new IndexOutOfBoundsException("lastVisiblePosition was: " + lastVisiblePosition + ", but itemCount: " + wrapper.getItemCount());
        }
        if (handleEmpty()) {
            return;
        }

        // A position counts as near the end within 10 rows: with 50 items, position 40 qualifies
        // and 39 does not. A load also needs a changed count or a pending needsLoad, and
        // resetCount records the count first so the same position does not load twice.
        if (isNearEnd(lastVisiblePosition) && (lastLoadedCount != wrapper.getItemCount() || needsLoad)) {
            resetCount();
            callback.onLoadMore();
        }
    }

    private boolean handleEmpty() {
        boolean emptyState = this.recyclerAdapter.getItemCount() == 0;
        // Loads once per empty spell, since loading blocks repeats until the inner adapter has
        // items again. While an empty list is already loading, this returns false and the near-end
        // check still runs.
        if (emptyState && !loading) {
            loading = true;
            resetCount();
            this.callback.onLoadEmpty();
        } else{
            if(!emptyState){
                loading = false;
            }
            return false;
        }
        return true;
    }

    private void resetCount() {
        this.lastLoadedCount = wrapper.getItemCount();
        this.needsLoad = false;
    }

    private boolean isNearEnd(int lastVisiblePosition) {
        return lastVisiblePosition + 10 >= wrapper.getItemCount();
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        this.needsLoad = loading;
    }

    @Override
    public void onNetworkStateChanged(NetworkStateReceiver.NetworkState state) {
        if(state != NetworkStateReceiver.NetworkState.NONE) {
            if(!this.networkAvailable) {
                this.networkAvailable = true;
                // Coming back online forces the next near-end check to load even if the count is
                // unchanged.
                this.needsLoad = true;
            }
        } else {
            this.networkAvailable = false;
        }
    }
}
