package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.folders.MailItemsController;

/**
 * Receiver of a search result list. Besides what {@link HeadersEventReceiver} does, it shows the
 * search state in the list's decoration (searching, the result count, or the connection error)
 * and passes the loaded results and their count to the search screen when that screen listens
 * for them.
 */
public class SearchEventReceiver<T extends MailItem<?>> extends HeadersEventReceiver<T> {

    public SearchEventReceiver(MailItemsController<T> controller) {
        super(controller);
    }

    @SuppressWarnings("unchecked")
    private UpdateHeadersEvent.HeadersLoadListener<T> getSearchListener() {
        Object callback = getController().getCallback();
        return callback instanceof UpdateHeadersEvent.HeadersLoadListener
                ? (UpdateHeadersEvent.HeadersLoadListener<T>) callback : null;
    }

    @Override
    public void onLoadStarted() {
        super.onLoadStarted();
        getController().getMailsDecor().showLoading();
        UpdateHeadersEvent.HeadersLoadListener<T> listener = getSearchListener();
        if (listener != null) {
            listener.onLoadStarted();
        }
    }

    /**
     * The search screen takes the results itself when it listens for them; otherwise they go to
     * the refresh callback as in any list.
     */
    @Override
    public void onHeadersLoaded(List<T> mails) {
        UpdateHeadersEvent.HeadersLoadListener<T> listener = getSearchListener();
        if (listener != null) {
            listener.onHeadersLoaded(mails);
        } else {
            super.onHeadersLoaded(mails);
        }
    }

    @Override
    public void onCountLoaded(long count) {
        super.onCountLoaded(count);
        getController().getMailsDecor().onLoadFinished();
        UpdateHeadersEvent.HeadersLoadListener<T> listener = getSearchListener();
        if (listener != null) {
            listener.onCountLoaded(count);
        }
    }

    /**
     * A search that did not reach the server shows the connection error in place of the results.
     */
    @Override
    public void onRefreshComplete(BaseCommand command) {
        super.onRefreshComplete(command);
        if (!command.isCancelled() && !(command.getResult() instanceof CommandStatus.OK)) {
            getController().getMailsDecor().showConnectionError();
        }
    }
}
