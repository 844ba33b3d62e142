/*
 * Controller for the messages of one mail thread. Headers are loaded by a MailHeadersLoader keyed
 * by the thread id and shown through a MailMessageListAdapter. A ThreadHeaderAdapter describing
 * the thread sits in the banner wrapper. Each header info it produces carries the thread id, and
 * applying the controller triggers a refresh after the base steps.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.support.annotation.NonNull;

import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.CompositeAdapter;
import ru.pelraro.fragments.adapter.DateSortOrder;
import ru.pelraro.fragments.adapter.MailMessageListAdapter;
import ru.pelraro.fragments.adapter.ThreadHeaderAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.HeadersListener;
import ru.pelraro.fragments.mailbox.MailHeadersLoader;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailsListDecoration;
import ru.pelraro.fragments.mailbox.ReceiverFragment;
import ru.pelraro.fragments.mailbox.ThreadMailHeaderInfo;
import ru.pelraro.mailbox.CountsListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.impl.ThreadMessagesManagerFactory;
import ru.pelraro.pulltorefresh.SwipeRefreshLayout;

public class ThreadMessagesController extends MailItemsController<MailMessage> {


    private final MailMessageListAdapter mAdapter;
    private final ThreadHeaderAdapter mHeaderAdapter;
    /**
     * The thread whose id keys both the headers loader and every header info built here.
     */
    private final MailThreadRepresentation mRepresentation;

    public ThreadMessagesController(ReceiverFragment receiverFragment, SwipeRefreshLayout swipeRefreshLayout, BaseMessagesController.OnRefreshControllerCallback<MailMessage> callback, CountsListener countsListener, EditModeController editModeController,
                                    MailThreadRepresentation item) {
        // The fragment's activity serves as the context and is later cast to
        // AccessibilityErrorDelegate, so that activity must implement the interface.
        super(swipeRefreshLayout, callback, MailsListDecoration.forThread(), editModeController, createHeadersAccessor(receiverFragment, item), receiverFragment.getActivity());
        mRepresentation = item;
        // The cast throws ClassCastException if the context is not an AccessibilityErrorDelegate;
        // the second argument is passed as null.
        AccessCallBackHolder accessHandler = new AccessCallBackHolder((AccessibilityErrorDelegate) getContext(), null);
        mAdapter = new MailMessageListAdapter(getContext(), countsListener, getHeadersAccessor(), accessHandler);
        mHeaderAdapter = new ThreadHeaderAdapter(getContext(), mRepresentation);
        setAdapters(mAdapter, createBannersAdapterWrapper(mAdapter, mHeaderAdapter, receiverFragment.getActivity()));
    }

    private static HeadersListener createHeadersAccessor(ReceiverFragment receiverFragment, MailThreadRepresentation representation) {
        return new MailHeadersLoader<>(receiverFragment, new ThreadMessagesManagerFactory(), representation.getMailThread().getId());
    }

    /**
     * The header adapter is used twice: as the wrapper's holder and as a delegating adapter added
     * at index 2, whose item ids come straight from the header adapter.
     */
    private BannersAdapterWrapper createBannersAdapterWrapper(MailMessageListAdapter baseAdapter, ThreadHeaderAdapter headerAdapter, Activity adActivity) {
        BannersAdapterWrapper.AdapterHolder holder = new BannersAdapterWrapper.AdapterHolder(headerAdapter);
        BannersAdapterWrapper bannersAdapterWrapper = new BannersAdapterWrapper(baseAdapter, new BannersAdapter(getContext(), adActivity), holder);
        bannersAdapterWrapper.addAdapter(2, new CompositeAdapter.DelegatingAdapter(headerAdapter) {
            @Override
            public Long getCustomId(int position) {
                return headerAdapter.getItemId(position);
            }
        }, new DateSortOrder(0, 0));
        // Called only after addAdapter, once the wrapper holds every adapter it will use.
        bannersAdapterWrapper.reset();

        return bannersAdapterWrapper;
    }

    @Override
    public void onControllerApplied() {
        super.onControllerApplied();
        // As in the folder controller, a refresh follows the inherited load-start signal.
        getHeadersAccessor().onRefresh();
    }

    @Override
    public String getMailItemClickName() {
        return "ThreadMailClick";
    }

    @Override
    public MailMessageListAdapter getMailsAdapter() {
        return mAdapter;
    }

    @Override
    public MailViewFragment.HeaderInfo<MailMessage> getHeaderInfoFromItem(MailMessage item) {
        final MailViewFragment.MailMessageHeaderInfo headerInfo = getHeaderInfo(item);
        // Wraps the plain message header info together with the thread id, so the result carries
        // the thread as well as the message.
        return new ThreadMailHeaderInfo<MailMessage>(headerInfo, mRepresentation.getMailThread().getId());
    }

    @NonNull
    private MailViewFragment.MailMessageHeaderInfo getHeaderInfo(MailMessage item) {
        return new MailViewFragment.MailMessageHeaderInfo(item);
    }

    /**
     * Returns the same header adapter that was placed in the banner wrapper.
     */
    public ThreadHeaderAdapter getHeaderAdapter() {
        return mHeaderAdapter;
    }
}
