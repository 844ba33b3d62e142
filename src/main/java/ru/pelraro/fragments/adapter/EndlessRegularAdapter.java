/*
 * Wraps a mail message adapter and adds a load-more row whose presence follows a loading flag as
 * well as the parent's enabled state. setLoadingVisible flips the flag and sends the matching
 * RecyclerView change notice. bindLoaderHolder fills the row both when it is bound and again when
 * it is attached to a window, switching between a progress view and an image, title and retry
 * button. The data source is kept so refreshData can notify it after this adapter, and the
 * observer created here asks the callback to retry on every full change.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.HeadersListener;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "EndlessRegularAdapter")
public class EndlessRegularAdapter<T extends MailMessagesObserverAdapter<?, ?>> extends AbstractMailMessagesAdapter<T> {

    private T dataSource;
    private boolean loadingVisible;

    public EndlessRegularAdapter(Context context, AbstractCompositeAdapter<?> controller, HeadersListener headersListener, T dataSource) {
        super(context, controller, headersListener);
        this.dataSource = dataSource;
    }

    /**
     * last is read before the flag changes, so it indexes the final row as it stood. If the parent
     * already shows the row, that row only changes; otherwise the row appears at last + 1 or
     * disappears at last. Nothing is sent when the list is empty after the change.
     */
    public void setLoadingVisible(boolean visible) {
        if(loadingVisible!=visible) {
            int last = getItemCount() - 1;
            loadingVisible = visible;
            touchItems();

            if (getItemCount() > 0) {
                if (super.isEnabled()) {
                    notifyItemChanged(last);
                } else {
                    if (loadingVisible) {
                        notifyItemInserted(last + 1);
                    } else {
                        notifyItemRemoved(last);
                    }
                }
            }
        }
    }

    public void touchItems() {
        for (int i = 0; i < getItemCount(); i++) { }
    }

    @Override
    protected boolean isEnabled() {
        // The extra row counts as present while loading is shown, even when the parent itself is
        // disabled.
        return loadingVisible || super.isEnabled();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // View type 0 marks the load-more row.
        if (holder.getItemViewType() == 0) {
            bindLoaderHolder((EndlessAdapter.LoadMoreViewHolder) holder);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    /**
     * Override this method to bind LoaderView
     */
    protected void bindLoaderHolder(EndlessAdapter.LoadMoreViewHolder holder) {
        Context context = holder.itemView.getContext();
        holder.getRetryButton().setOnClickListener(getClickListener());
        // With any font scale above 1, both the retry and title texts are set to 10sp so they stay
        // small under enlarged system fonts.
        if (isLargeFont(context)) {
            holder.getRetryButton().setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            holder.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
        // The progress view shows only when the loading flag is off and a network is available;
        // otherwise the image, title and retry button show.
        if (!isOfflineState(context)) {
            showPlaceholder(holder);
        } else {
            showContent(holder);
        }
    }

    private boolean isOfflineState(Context context) {
        return loadingVisible
                || !FileSizeFormatter.isNetworkAvailable(context);
    }

    private void showPlaceholder(EndlessAdapter.LoadMoreViewHolder holder) {
        holder.getImageView().setVisibility(View.GONE);
        holder.getTitleView().setVisibility(View.GONE);
        holder.getRetryButton().setVisibility(View.GONE);
        holder.getProgressView().setVisibility(View.VISIBLE);
    }

    private void showContent(EndlessAdapter.LoadMoreViewHolder holder) {
        holder.getImageView().setVisibility(View.VISIBLE);
        holder.getTitleView().setVisibility(View.VISIBLE);
        holder.getRetryButton().setVisibility(View.VISIBLE);
        holder.getProgressView().setVisibility(View.GONE);
    }

    private boolean isLargeFont(Context context) {
        return context.getResources().getConfiguration().fontScale > 1;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Rebinding on attach re-reads state such as network availability each time the row comes
        // back into view.
        if (holder.getItemViewType() == 0) {
            bindLoaderHolder((EndlessAdapter.LoadMoreViewHolder) holder);
        } else {
            super.onViewAttachedToWindow(holder);
        }
    }

    @Override
    protected View createLoadingView(ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(R.layout.additional_loading_layout, parent, false);
    }

    public T getDataSource() {
        return dataSource;
    }

    @Override
    protected DataObserverAdapter<RecyclerView.ViewHolder>.WrapperDataObserver createObserver() {
        return new WrapperDataObserver() {
            @Override
            public void onChanged() {
                // Every full data change first asks the callback to retry, then runs the normal
                // forwarding.
                getCallback().onRetry();
                super.onChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
            }
        };
    }

    public void refreshData() {
        notifyDataSetChanged();
        // Then the data source tells its own observers.
        getDataSource().notifyDataSetChanged();
    }

}
