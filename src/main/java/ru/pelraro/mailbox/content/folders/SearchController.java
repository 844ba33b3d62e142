/*
 * Controller for search results. It reuses the virtual-folder setup but passes the search list
 * decoration and a SearchHeadersAccessor built from the MailboxSearch. The banner wrapper it
 * supplies holds only the base search adapter. Every header info it returns is flagged as coming
 * from search.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.support.annotation.NonNull;

import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.SearchMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.MailHeadersLoader;
import ru.pelraro.fragments.mailbox.MailsListDecoration;
import ru.pelraro.fragments.mailbox.ReceiverFragment;
import ru.pelraro.fragments.mailbox.SearchHeaderInfo;
import ru.pelraro.fragments.mailbox.SearchHeadersAccessor;
import ru.pelraro.mailbox.CountsListener;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.pulltorefresh.SwipeRefreshLayout;

public class SearchController extends VirtualFolderController {

    public SearchController(ReceiverFragment receiverFragment, SwipeRefreshLayout swipeRefreshLayout, BaseMessagesController.OnRefreshControllerCallback<MailMessage> callback, CountsListener countsListener, MailboxSearch search, EditModeController editModeController) {
        // The accessor is built by a static helper because it is needed as a constructor argument
        // before this object exists.
        super(receiverFragment, swipeRefreshLayout, callback, countsListener, MailsListDecoration.forSearch(), search, editModeController, createAccessor(receiverFragment, search));
    }

    @NonNull
    private static MailHeadersLoader<MailMessage, MailboxSearch> createAccessor(ReceiverFragment receiverFragment, MailboxSearch search) {
        return new SearchHeadersAccessor(receiverFragment, search);
    }

    @Override
    protected BannersAdapterWrapper createBannersAdapterWrapper(SearchMailMessagesAdapter baseAdapter, Activity adActivity) {
        return new BannersAdapterWrapper(baseAdapter);
    }

    @Override
    public SearchHeaderInfo<MailMessage> getHeaderInfoFromItem(MailMessage item) {
        // Takes the parent's header info unchanged apart from setting the search flag.
        SearchHeaderInfo<MailMessage> headerInfo = super.getHeaderInfoFromItem(item);
        headerInfo.setFromSearchActivity(true);
        return headerInfo;
    }
}
