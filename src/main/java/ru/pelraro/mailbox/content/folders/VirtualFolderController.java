/*
 * Controls a virtual folder whose list of MailMessage items comes from a search. The public
 * constructor builds a search headers accessor from the fragment and the search and passes it to a
 * package-private constructor, which also accepts any other HeadersListener. A search messages
 * adapter, given a callback holder built from the controller's context, is wrapped with banners by
 * an overridable factory method. Header events go to a search-specific receiver bound to this
 * controller. Loading starts on apply only when the search has text, and header info for a message
 * carries the same search object.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.SearchMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.HeadersEvent;
import ru.pelraro.fragments.mailbox.HeadersListener;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailsListDecoration;
import ru.pelraro.fragments.mailbox.ReceiverFragment;
import ru.pelraro.fragments.mailbox.SearchEventReceiver;
import ru.pelraro.fragments.mailbox.SearchHeaderInfo;
import ru.pelraro.fragments.mailbox.SearchHeadersAccessor;
import ru.pelraro.mailbox.CountsListener;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.pulltorefresh.SwipeRefreshLayout;

/**
 * Controller of virtual folder list.
 */
public class VirtualFolderController extends MailItemsController<MailMessage> {
    /**
     * The search whose text decides whether applying the controller starts a load, and which is
     * attached to every header info built here.
     */
    private final MailboxSearch mMailBoxSearch;
    private final SearchMailMessagesAdapter mAdapter;

    public VirtualFolderController(final ReceiverFragment context, final SwipeRefreshLayout swipeRefreshLayout, BaseMessagesController.OnRefreshControllerCallback<MailMessage> onRefreshListener,
                                   CountsListener counter, MailsListDecoration decorationFactory, MailboxSearch mailBoxSearch, EditModeController editModeController) {
        // Delegates to the package-private constructor, passing an accessor built from the same
        // search object.
        this(context, swipeRefreshLayout, onRefreshListener, counter, decorationFactory, mailBoxSearch, editModeController, createAccessor(context, mailBoxSearch));
    }

    @NonNull
    private static SearchHeadersAccessor createAccessor(ReceiverFragment context, MailboxSearch mailBoxSearch) {
        return new SearchHeadersAccessor(context, mailBoxSearch);
    }

    /**
     * Takes the HeadersListener directly, so code in this package can supply its own accessor in
     * place of the search accessor.
     */
    VirtualFolderController(final ReceiverFragment context, final SwipeRefreshLayout swipeRefreshLayout, BaseMessagesController.OnRefreshControllerCallback<MailMessage> onRefreshListener,
                                   CountsListener counter, MailsListDecoration decorationFactory, MailboxSearch mailBoxSearch, EditModeController editModeController,  HeadersListener headersLoaderFactory) {
        super(swipeRefreshLayout, onRefreshListener, decorationFactory, editModeController, headersLoaderFactory, context.getActivity());
        mMailBoxSearch = mailBoxSearch;
        // The cast requires the context returned by getContext() to implement
        // AccessibilityErrorDelegate; any other context makes construction throw
        // ClassCastException.
        AccessCallBackHolder accessCallBackHolder = new AccessCallBackHolder((AccessibilityErrorDelegate)getContext(), null);
        mAdapter = new SearchMailMessagesAdapter(getContext(), counter, accessCallBackHolder, getHeadersAccessor());
        // Called from the constructor, so an override runs before the subclass's own field
        // initializers have run.
        BannersAdapterWrapper wrapper = createBannersAdapterWrapper(mAdapter, context.getActivity());
        setAdapters(mAdapter, wrapper);
    }

    protected BannersAdapterWrapper createBannersAdapterWrapper(final SearchMailMessagesAdapter adapter, Activity activity) {
        return new BannersAdapterWrapper(adapter, new BannersAdapter(getContext(), activity));
    }

    @Override
    HeadersEvent.AdapterProvider<MailMessage> createHeadersEventReceiver() {
        // Routes header events to a receiver built for search results, bound to this controller.
        return new SearchEventReceiver<>(this);
    }

    @Override
    public void onControllerApplied() {
        super.onControllerApplied();
        // TextUtils.isEmpty treats null and "" alike, so either leaves the list unloaded; with
        // text such as "invoice" the refresh indicator starts first and then the accessor reloads.
        if (!TextUtils.isEmpty(mMailBoxSearch.getSearchText())) {
            startRefresh();
            getHeadersAccessor().onRefresh();
        }
    }

    @Override
    public String getMailItemClickName() {
        return "MailClick";
    }

    @Override
    public SearchMailMessagesAdapter getMailsAdapter() {
        return mAdapter;
    }

    @Override
    public SearchHeaderInfo<MailMessage> getHeaderInfoFromItem(MailMessage item) {
        // The plain message header info is wrapped together with the current search.
        MailViewFragment.MailMessageHeaderInfo headerInfo = getHeaderInfo(item);
        return new SearchHeaderInfo<>(headerInfo, mMailBoxSearch);
    }

    @NonNull
    private MailViewFragment.MailMessageHeaderInfo getHeaderInfo(MailMessage item) {
        return new MailViewFragment.MailMessageHeaderInfo(item);
    }

}
