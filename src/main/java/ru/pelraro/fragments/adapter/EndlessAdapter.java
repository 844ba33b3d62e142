/*
 * Wraps an inner RecyclerView adapter and, while enabled, adds one loading row after the wrapped
 * items. View type 0 is kept for that row and the wrapped types are shifted up by one, so each
 * callback checks the type and only passes wrapped holders on to the superclass. setLoading flips
 * the flag only on a real change, then tells the state listener and refreshes the whole list.
 * Subclasses supply the loading view, and its holder finds the title, image, retry button and
 * progress views in it.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.fragments.mailbox.HeadersListener;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "EndlessAdapter")
public abstract class EndlessAdapter<T extends RecyclerView.Adapter<? extends RecyclerView.ViewHolder>>
        extends DataObserverAdapter<RecyclerView.ViewHolder> {

    private EndlessStateListener stateListener;

    private View.OnClickListener clickListener;

    private final Context context;
    /**
     * Starts true, so a new adapter shows the loading row until setLoading(false) is called;
     * AtomicBoolean lets the change be done by a single compareAndSet.
     */
    private AtomicBoolean enabled = new AtomicBoolean(true);

    private final HeadersListener headersListener;

    public EndlessAdapter(Context context, T adapter, HeadersListener headersListener) {
        super((RecyclerView.Adapter) adapter);
        this.context = context;
        this.headersListener = headersListener;
        setHasStableIds(adapter.hasStableIds());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Other types are shifted back down by one before the superclass sees them, to undo the +1
        // in getItemViewType.
        return viewType == 0 && isEnabled() ? new LoadMoreViewHolder(createLoadingView(parent))
                : super.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The loading holder is not bound here, and it is created only while loading is enabled;
        // other holders are passed to the superclass.
        if (holder.getItemViewType() != 0 || !isEnabled()) {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder.getItemViewType() != 0 || !isEnabled()) {
            super.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder.getItemViewType() != 0 || !isEnabled()) {
            super.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The loading holder is never passed to the superclass on recycle, even if loading has
        // since been turned off, because the wrapped adapter did not create it.
        if (holder.getItemViewType() != 0) {
            super.onViewRecycled(holder);
        }
    }

    public void setStateListener(EndlessStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    protected abstract View createLoadingView(ViewGroup parent);

    public void setLoading(boolean enable) {
        // compareAndSet succeeds only when the value really changes, so repeated calls with the
        // same value send neither a listener callback nor a refresh.
        if (enabled.compareAndSet(!enable, enable)) {
            if (stateListener != null) {
                stateListener.onLoadingChanged(enable);
            }
            // A full refresh is needed because the item count changes by one when the loading row
            // is added or removed.
            notifyDataSetChanged();
        }
    }

    public HeadersListener getCallback() {
        return headersListener;
    }

    protected boolean isEnabled() {
        return enabled.get();
    }

    @Override
    public int getItemCount() {
        // For example a wrapped count of 5 gives 6 while loading and 5 otherwise.
        return super.getItemCount() + (isEnabled() ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        // The loading row gets Long.MIN_VALUE so its id cannot clash with a wrapped item's stable
        // id.
        return position == super.getItemCount() ? Long.MIN_VALUE : super.getItemId(position);
    }

    // view type 0 is the trailing loading item; wrapped view types are shifted by one
    @Override
    public int getItemViewType(int position) {
        // For example with 5 wrapped items, position 5 is type 0, and a wrapped item of type 2 is
        // reported as 3.
        return position == getWrappedAdapter().getItemCount() ? 0 : super.getItemViewType(position) + 0 + 1;
    }

    protected Context getContext() {
        return context;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public T getInnerAdapter() {
        return (T) getWrappedAdapter();
    }

    static class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        private final View imageView;

        private final Button retryButton;

        private final View progressView;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.center_title);
            imageView = itemView.findViewById(R.id.pull_to_refresh_image);
            retryButton = (Button) itemView.findViewById(R.id.repeat);
            progressView = itemView.findViewById(R.id.pull_to_refresh_progress);

        }

        public TextView getTitleView() {
            return titleView;
        }

        public View getImageView() {
            return imageView;
        }

        public Button getRetryButton() {
            return retryButton;
        }

        public View getProgressView() {
            return progressView;
        }
    }

    public interface EndlessStateListener {

        void onLoadingChanged(boolean loading);
    }
}
