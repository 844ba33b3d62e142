/*
 * Builds the list controller for a mail folder shown as threads, with thread headers loaded for
 * the folder's id. A thread list adapter is wrapped in a decorator that gives each row the id of
 * the thread's last message. The result is combined with a banners adapter and a plate adapter
 * into one banners wrapper, and both the bare adapter and the wrapper are handed to the base
 * class. The plate adapter is registered with the connection class manager in the constructor and
 * removed again in destroy, so each controller needs exactly one destroy call to undo that
 * registration.
 */
package ru.pelraro.mailbox.content.folders;

import ru.pelraro.fragments.adapter.CompositeAdapter;
import ru.pelraro.fragments.adapter.AdapterListeners;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.DateSortOrder;
import ru.pelraro.fragments.adapter.PlateListAdapter;
import ru.pelraro.fragments.adapter.ThreadListAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.HeadersListener;
import ru.pelraro.fragments.mailbox.MailHeadersLoader;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailsListDecoration;
import ru.pelraro.fragments.mailbox.ReceiverFragment;
import ru.pelraro.fragments.mailbox.ThreadHeaderInfo;
import ru.pelraro.mailbox.CountsListener;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.impl.ThreadsManagerFactory;
import ru.pelraro.pulltorefresh.SwipeRefreshLayout;

public class ThreadsController extends MailItemsController<MailThreadRepresentation> {
    private final ThreadListAdapter mAdapter;
    private PlateListAdapter mPlateAdapter;

    public ThreadsController(ReceiverFragment fragment, SwipeRefreshLayout swipeRefreshLayout, CountsListener countsListener, BaseMessagesController.OnRefreshControllerCallback<MailThreadRepresentation> onRefreshListener, EditModeController editModeController, MailBoxFolder folder) {
        // The headers accessor comes from a static helper because no instance method may run
        // before the superclass constructor returns; it loads thread headers for this folder's id.
        super(swipeRefreshLayout, onRefreshListener, MailsListDecoration.forThreads(), editModeController, createHeadersAccessor(fragment, folder.getId()), fragment.getActivity());
        mAdapter = new ThreadListAdapter(getContext(), countsListener, getHeadersAccessor());
        mPlateAdapter = new PlateListAdapter(fragment.getActivity());
        // Paired with the removeListener call in destroy; without that call the manager would keep
        // a reference to this plate adapter.
        getConnectionClassManager().addListener(mPlateAdapter);
        BannersAdapterWrapper.AdapterHolder adapterHolder = new BannersAdapterWrapper.AdapterHolder(mPlateAdapter);
        adapterHolder.setSettings(new DateSortOrder(0, 0));
        BannersAdapter bannersAdapter = new BannersAdapter(getContext(), fragment.getActivity());
        // The wrapper takes the raw thread adapter, the decorator that supplies per-row custom
        // ids, the banners adapter and the holder carrying the plate adapter.
        BannersAdapterWrapper adapterWrapper = new BannersAdapterWrapper(mAdapter,
                getThreadsAdapterDecorator(mAdapter), bannersAdapter, adapterHolder);
        // The extra part may be null; only when it exists does the plate adapter subscribe, cast
        // to each listener interface, to state, refresh and activity-result events.
        if (adapterWrapper.getExtra() != null) {
            adapterWrapper.getExtra().addStateListener((AdapterListeners.PlateStateListener) mPlateAdapter);
            adapterWrapper.getExtra().addRefreshListener((AdapterListeners.ScrollStateListener) mPlateAdapter);
            adapterWrapper.getExtra().addActivityResultListener((AdapterListeners.DataChangeListener) mPlateAdapter);
        }

        setAdapters(mAdapter, adapterWrapper);
    }

    private static HeadersListener createHeadersAccessor(ReceiverFragment fragment, Long id) {
        return new MailHeadersLoader<>(fragment, new ThreadsManagerFactory(), id);
    }

    @Override
    public void onControllerApplied() {
        super.onControllerApplied();
        // Runs after the base setup, so header loading starts as soon as this controller is
        // applied.
        getHeadersAccessor().onRefresh();
    }

    @Override
    public String getMailItemClickName() {
        return "ThreadClick";
    }

    /**
     * Builds a delegate whose custom id for a row is the last message id of the thread at that
     * position.
     */
    private CompositeAdapter.DelegatingAdapter<BaseMailMessagesAdapter.MailViewHolder<ThreadListAdapter.ThreadCounterViewHolder, MailThreadRepresentation>, String> getThreadsAdapterDecorator(final ThreadListAdapter adapter) {
        return new CompositeAdapter.DelegatingAdapter<BaseMailMessagesAdapter.MailViewHolder<ThreadListAdapter.ThreadCounterViewHolder, MailThreadRepresentation>, String>(adapter) {
            @Override
            public String getCustomId(int position) {
                // The cast assumes every state the thread adapter holds for a position is a
                // MailThreadRepresentation.
                MailThreadRepresentation item = (MailThreadRepresentation) ((ThreadListAdapter) getAdapter()).getStateForPosition(position);
                return item.getLastMessageId();
            }
        };
    }

    @Override
    public MailViewFragment.HeaderInfo<?> getHeaderInfoFromItem(MailThreadRepresentation item) {
        return new ThreadHeaderInfo(item);
    }

    @Override
    public ThreadListAdapter getMailsAdapter() {
        return mAdapter;
    }

    @Override
    public void destroy() {
        // Base cleanup runs first; then the registration made in the constructor is undone and the
        // plate adapter drops its config observer.
        super.destroy();
        getConnectionClassManager().removeListener(mPlateAdapter);
        mPlateAdapter.unregisterConfigObserver();
    }
}
