/*
 * Adds the adapter and network wiring shared by controllers that page mail items through a headers
 * loader. Subclasses must call setAdapters from their constructor. It wraps the mails adapter and
 * a composite adapter in an endless adapter, installs a scroll-loading decoration and a prefetch
 * decoration, and subscribes the loading decoration to connectivity changes. The connectivity
 * receiver is registered at construction and unregistered in destroy, which also detaches
 * everything setAdapters attached.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Locator;
import ru.pelraro.ConnectionClassProvider;
import ru.pelraro.fragments.adapter.AbstractCompositeAdapter;
import ru.pelraro.fragments.adapter.EndlessRegularAdapter;
import ru.pelraro.fragments.adapter.EndlessScrollDecoration;
import ru.pelraro.fragments.adapter.MailMessagesObserverAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.HeadersEvent;
import ru.pelraro.fragments.mailbox.HeadersEventReceiver;
import ru.pelraro.fragments.mailbox.HeadersListener;
import ru.pelraro.fragments.mailbox.MailsListDecoration;
import ru.pelraro.fragments.mailbox.PrefetchDecoration;
import ru.pelraro.fragments.utils.BroadcastRequests;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.pulltorefresh.SwipeRefreshLayout;
import ru.pelraro.util.NetworkStateListener;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "MailItemsController")
public abstract class MailItemsController<T extends MailItem<?>> extends BaseMessagesController<T, BaseMessagesController.OnRefreshControllerCallback<T>> {

    /**
     * Field initializers run after the super constructor returns, so the receiver is built with
     * this controller already bound to its RecyclerView and decoration.
     */
    private HeadersEvent.AdapterProvider<T> mReceiver = createHeadersEventReceiver();
    private EndlessRegularAdapter<? extends MailMessagesObserverAdapter<T, ?>> mEndlessAdapter;
    private RecyclerView.ItemDecoration mAdapterLoader;
    private PrefetchDecoration mMailContentsPrefetchDecoration;
    private ActiveNetworkStateReceiver mNetworkReceiver;

    MailItemsController(SwipeRefreshLayout swipeRefreshLayout,
                        OnRefreshControllerCallback<T> callback,
                        MailsListDecoration decoration,
                        EditModeController editModeController,
                        HeadersListener headersAccessor,
                        Context context) {
        super(swipeRefreshLayout, callback, decoration, editModeController, headersAccessor, context);
        // The receiver reads the current network state now, before any broadcast arrives.
        mNetworkReceiver = new ActiveNetworkStateReceiver(context);
        // Listens for connectivity broadcasts; the matching unregister call is in destroy.
        BroadcastRequests.create(getContext()).registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)).get();
    }

    protected void setAdapters(MailMessagesObserverAdapter<T, ?> mailsAdapter, AbstractCompositeAdapter<?> compositeAdapter) {
        mEndlessAdapter = new EndlessRegularAdapter<>(getContext(), compositeAdapter, getHeadersAccessor(), mailsAdapter);
        // The loading decoration is driven by both adapters and is later cast to
        // NetworkStateListener, so it must implement that interface.
        mAdapterLoader = new EndlessScrollDecoration(mEndlessAdapter, mailsAdapter);
        mMailContentsPrefetchDecoration = new PrefetchDecoration(getDataManager());
        getRecyclerView().setAdapter(mEndlessAdapter);
        getRecyclerView().addItemDecoration(mAdapterLoader);
        getRecyclerView().addItemDecoration(mMailContentsPrefetchDecoration);
        // Passing false means the loader is not told the cached state now and only hears later
        // changes.
        mNetworkReceiver.addListener((NetworkStateListener) mAdapterLoader, false);
    }

    HeadersEvent.AdapterProvider<T> createHeadersEventReceiver() {
        return new HeadersEventReceiver<>(this);
    }

    @Override
    public HeadersEvent.AdapterProvider<T> getReceiver() {
        return mReceiver;
    }

    @Override
    public EndlessRegularAdapter<? extends MailMessagesObserverAdapter<T, ?>> getEndlessAdapter() {
        return mEndlessAdapter;
    }

    @Override
    public void destroy() {
        // Relies on setAdapters having run; otherwise the decorations and the endless adapter are
        // still null here.
        super.destroy();
        getRecyclerView().removeItemDecoration(mAdapterLoader);
        getRecyclerView().removeItemDecoration(mMailContentsPrefetchDecoration);
        mEndlessAdapter.unregisterObserver();
        BroadcastRequests.create(getContext()).unregisterReceiver(mNetworkReceiver).get();
    }

    @Override
    public void onControllerApplied() {
        super.onControllerApplied();
        // The accessor is told that loading started only after the base class has had its adapter
        // find the match index.
        getHeadersAccessor().onLoadStarted();
    }

    protected ActiveNetworkStateReceiver getNetworkReceiver() {
        return mNetworkReceiver;
    }

    /**
     * Resolved through the Locator on every call.
     */
    protected ConnectionClassProvider getConnectionClassManager() {
        return Locator.from(getContext()).locate(ConnectionClassProvider.class);
    }

    /**
     * Connectivity receiver that remembers the last state it saw and passes each change to its
     * listeners in the order they were added.
     */
    protected static class ActiveNetworkStateReceiver extends NetworkStateReceiver {

        private List<NetworkStateListener> mListenerList = new ArrayList<>();
        /**
         * Set at construction and replaced on every change; a null value means addListener has
         * nothing to replay.
         */
        private NetworkState mLastNetworkState;

        public ActiveNetworkStateReceiver(Context context) {
            mLastNetworkState = getNetworkState(context, getNetworkInfo(context));
        }

        @Override
        protected void onNetworkStateChanged(NetworkState networkState) {
            mLastNetworkState = networkState;
            for (NetworkStateListener listener : mListenerList) {
                listener.onNetworkStateChanged(networkState);
            }
        }

        /**
         * A listener added twice is stored twice and then notified twice for each change.
         */
        public void addListener(NetworkStateListener listener, boolean propagateInitialNetworkState) {
            mListenerList.add(listener);
            if (mLastNetworkState != null && propagateInitialNetworkState) {
                listener.onNetworkStateChanged(mLastNetworkState);
            }
        }

    }

}
