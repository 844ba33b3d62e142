package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.fragments.adapter.AbstractCompositeAdapter;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.folders.MailItemsController;

/**
 * Receives the results of the header events of a mail list and hands them to the list's
 * controller: the headers go to its mails adapter (the events set them), the count to its
 * decoration, and the start and end of a refresh to its refresh callback and indicator.
 */
public class HeadersEventReceiver<T extends MailItem<?>> implements UpdateHeadersEvent.HeadersLoadListener<T>,
        RefreshMailHeadersEvent.RefreshReceiver<T>, GetMoreHeadersEvent.HeadersReceiver<T> {

    private final MailItemsController<T> mController;

    public HeadersEventReceiver(MailItemsController<T> controller) {
        mController = controller;
    }

    protected MailItemsController<T> getController() {
        return mController;
    }

    @Override
    public BaseMailMessagesAdapter<T, ?> getAdapter4() {
        return mController.getMailsAdapter();
    }

    @Override
    public EndlessAdapter<? extends AbstractCompositeAdapter<?>> getEndlessAdapter() {
        return mController.getEndlessAdapter();
    }

    @Override
    public void onLoadStarted() {
        mController.getCallback().onRefreshHeadersStarted();
    }

    @Override
    public void onHeadersLoaded(List<T> mails) {
        mController.getCallback().onUpdateHeadersComplete(mails);
    }

    @Override
    public void onCountLoaded(long count) {
        mController.getMailsDecor().setAnchor(count);
    }

    @Override
    public void onRefreshComplete(BaseCommand command) {
        mController.stopRefresh();
        mController.getCallback().onRefreshHeadersComplete();
    }

    /**
     * A refresh whose access was cancelled ends here: the refresh indicator is stopped.
     */
    @Override
    public boolean isRefreshCancelled() {
        mController.stopRefresh();
        return true;
    }

    /**
     * The next page has been loaded or has failed: the loader row stops showing progress, so it
     * offers a retry while more headers remain.
     */
    @Override
    public void setResult(BaseCommand command) {
        mController.getEndlessAdapter().setLoadingVisible(false);
    }
}
