/*
 * Loads the next page of headers for a container. access builds a manager from the factory, asks
 * it for items after mPosition limited to mLimit, and registers this event as the complete
 * listener. When the command finishes, onComplete hands it to the fragment's HeadersReceiver and
 * passes mPosition + mLimit on as the new end.
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailItem;

public class GetMoreHeadersEvent<T extends MailItem<?>, ID extends Serializable> extends
        OrdinaryHeadersEvent<T, ID, GetMoreHeadersEvent.HeadersReceiver<T>> {
    
    /**
     * Offset in the container at which the requested page starts.
     */
    private final int mPosition;

    private final RequestInitiator requestInitiator;

    /**
     * Page size. With position 40 and limit 20, onComplete passes 60 to updateOnAsyncComplete.
     */
    private final int mLimit;

    public GetMoreHeadersEvent(ReceiverFragment<HeadersReceiver<T>> fragment,
            EntityManagerFactory<T, ID> modelFactory, int position, ID containerId,
            RequestInitiator requestInitiator, int limit) {
        super(fragment, modelFactory, containerId);
        this.requestInitiator = requestInitiator;
        mPosition = position;
        mLimit = limit;
    }

    private static final long serialVersionUID = 3519445000481249981L;

    @Override
    public void access(AccessCallBackHolder parent) throws AccessibilityException {
        // The request initiator and the limit given to the constructor are forwarded unchanged to
        // the load.
        getFactory().create(getDataManager()).getMore(getContainerId(), mPosition).withAccessCallBack(parent).withCompleteListener(this)
                .requestInitiator(requestInitiator).limit(mLimit).load();
    }

    @Override
    public void onComplete(ReceiverFragment<HeadersReceiver<T>> fragment, BaseCommand cmd) {
        // The receiver is dereferenced right away, so the fragment must return a non-null one
        // here.
        HeadersReceiver<T> receiver = fragment.getReceiver2();
        receiver.setResult(cmd);
        updateOnAsyncComplete(cmd, receiver, mPosition + mLimit);
    }

    /**
     * A receiver supplies the adapters and the load listener, and also stores the finished
     * command.
     */
    public interface HeadersReceiver<T extends MailItem<?>> extends HeadersEvent.AdapterProvider<T>, UpdateHeadersEvent.HeadersLoadListener<T> {
        void setResult(BaseCommand command);
    }
}
