/*
 * Base class for header-loading access events bound to a ReceiverFragment. It keeps the
 * EntityManagerFactory that subclasses use to build managers, and it offers two ways to reach the
 * fragment's receiver. getReceiver returns null once the fragment is gone, while
 * getReceiverOrThrow throws the exception built by createAccessNullPointerException.
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

import javax.annotation.CheckForNull;

import ru.pelraro.fragments.adapter.AbstractCompositeAdapter;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailItem;

public abstract class HeadersEvent<T extends MailItem<?>, ID extends Serializable, V extends HeadersEvent.AdapterProvider<T>> extends
        FragmentAccessEvent<ReceiverFragment<V>> {

    private EntityManagerFactory<T, ID> mModelFactory;

    private static final long serialVersionUID = 6553344752490141205L;

    protected HeadersEvent(ReceiverFragment<V> fragment, EntityManagerFactory<T, ID> modelFactory) {
        super(fragment);
        mModelFactory = modelFactory;
    }

    /**
     * Package-private, so only classes in this package, such as GetMoreHeadersEvent, reach the
     * factory.
     */
    EntityManagerFactory<T, ID> getFactory() {
        return mModelFactory;
    }

    @CheckForNull
    public V getReceiver() {
        ReceiverFragment<V> fragment = getFragment();
        return fragment != null ? fragment.getReceiver2() : null;
    }

    public V getReceiverOrThrow() {
        ReceiverFragment<V> fragment = getFragment();
        if (fragment == null) {
            throw createAccessNullPointerException("getReceiverOrThrow()");
        }
        return fragment.getReceiver2();
    }

    /**
     * What a receiver must expose: the messages adapter and an endless adapter.
     */
    public interface AdapterProvider<T extends MailItem<?>> {
        BaseMailMessagesAdapter<T, ?> getAdapter4();

        EndlessAdapter<? extends AbstractCompositeAdapter<?>> getEndlessAdapter();
    }
}
