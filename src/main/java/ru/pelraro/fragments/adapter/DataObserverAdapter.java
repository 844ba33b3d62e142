/*
 * Wraps another RecyclerView adapter and passes every holder callback and item query straight
 * through to it. An observer registered on the wrapped adapter re-announces its changes from this
 * wrapper, so views bound to the wrapper refresh when the inner data changes. In-place range
 * changes keep their exact range; inserts, removals and moves are re-announced as a full data-set
 * change. The observer stays registered from construction until unregisterObserver is called.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class DataObserverAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    private final RecyclerView.Adapter<T> wrappedAdapter;
    private final WrapperDataObserver observer;

    public DataObserverAdapter(RecyclerView.Adapter<T> wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
        // createObserver runs from the constructor, so an override in a subclass executes before
        // that subclass's own fields are initialised.
        observer = createObserver();
        wrappedAdapter.registerAdapterDataObserver(observer);
    }

    protected WrapperDataObserver createObserver() {
        return new WrapperDataObserver();
    }

    /**
     * After this call, changes in the wrapped adapter no longer reach the wrapper; calling it a
     * second time makes the observable throw IllegalStateException, because the observer is no
     * longer registered.
     */
    public void unregisterObserver() {
        wrappedAdapter.unregisterAdapterDataObserver(observer);
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        return wrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        wrappedAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public void onViewAttachedToWindow(T holder) {
        wrappedAdapter.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(T holder) {
        wrappedAdapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Both the wrapper and the wrapped adapter are told of the attach, the base class first;
        // detach follows the same order.
        super.onAttachedToRecyclerView(recyclerView);
        wrappedAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewRecycled(T holder) {
        wrappedAdapter.onViewRecycled(holder);
    }

    @Override
    public int getItemViewType(int position) {
        return wrappedAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return wrappedAdapter.getItemCount();
    }

    public RecyclerView.Adapter<T> getWrappedAdapter() {
        return wrappedAdapter;
    }

    public class WrapperDataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            DataObserverAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            DataObserverAdapter.this.notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // A full refresh drops the item animations for inserts, removals and moves, but keeps
            // the wrapper in step whatever positions changed.
            DataObserverAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            DataObserverAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            DataObserverAdapter.this.notifyDataSetChanged();
        }
    }
}
