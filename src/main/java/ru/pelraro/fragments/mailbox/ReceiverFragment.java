/*
 * Fragment base that exposes a typed adapter-providing receiver through getReceiver2.
 */
package ru.pelraro.fragments.mailbox;

public abstract class ReceiverFragment<T extends HeadersEvent.AdapterProvider<?>> extends BaseFragment {

    public abstract T getReceiver2();
}
