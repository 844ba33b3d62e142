/*
 * Refreshes one container's headers from the server, then redisplays them from the cache. access
 * starts the load with this event as complete listener. onComplete tells the receiver the refresh
 * has ended and passes the command to updateOnAsyncComplete. Position and limit describe the page
 * being refreshed.
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "RefreshMailHeadersEvent")
public class RefreshMailHeadersEvent<T extends MailItem<?>, ID extends Serializable>
        extends OrdinaryHeadersEvent<T , ID,
        RefreshMailHeadersEvent.RefreshReceiver<T>> {

    private static final long serialVersionUID = 8115214941493548206L;

    private final RequestInitiator requestInitiator;
    private final int mLimit;
    private final int mPosition;

    protected RefreshMailHeadersEvent(ReceiverFragment<RefreshReceiver<T>> fragment, EntityManagerFactory<T, ID> factory, int position, ID containerId,
                                      RequestInitiator requestInitiator, int limit) {
        super(fragment, factory, containerId);
        this.requestInitiator = requestInitiator;
        this.mLimit = limit;
        this.mPosition = position;
    }

    RequestInitiator getRequestInitiator() {
        return requestInitiator;
    }

    @Override
    public void access(AccessCallBackHolder callBack) throws AccessibilityException {
        // The server load is capped at mLimit and tagged with the request initiator. Registering
        // this event as complete listener is what makes onComplete run when the load finishes.
        getFactory().create(getDataManager())
                .refresh(getContainerId())
                .withAccessCallBack(callBack)
                .withCompleteListener(this)
                .withoutFolderResolveCheck(0L)
                .requestInitiator(getRequestInitiator())
                .limit(mLimit)
                .load();
    }

    @Override
    public void onComplete(ReceiverFragment<RefreshReceiver<T>> receiver, BaseCommand command) {
        receiver.getReceiver2().onRefreshComplete(command);
        // The cache read covers everything up to the end of the refreshed page. For example,
        // position 40 with limit 20 reads 60 headers, so the rows above the page stay in the
        // adapter.
        updateOnAsyncComplete(command, receiver.getReceiver2(), mPosition + mLimit);
    }

    @Override
    public boolean onCancelled() {
        // The event counts as cancelled when the receiver is gone or reports its refresh
        // cancelled.
        RefreshReceiver<T> receiver = (RefreshReceiver<T>) getReceiver();
        return receiver == null || receiver.isRefreshCancelled();
    }

    /**
     * Implemented by the screen that owns the list. It supplies the adapter and load callbacks and
     * learns when a refresh command ends.
     */
    public interface RefreshReceiver<T extends MailItem<?>> extends HeadersEvent.AdapterProvider<T>, UpdateHeadersEvent.HeadersLoadListener<T> {
        void onRefreshComplete(BaseCommand command);

        boolean isRefreshCancelled();
    }
}
