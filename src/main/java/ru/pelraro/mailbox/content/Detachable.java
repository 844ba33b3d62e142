package ru.pelraro.mailbox.content;

/**
 * An object that outlives the component it reports to: it is detached when the component goes
 * away and attached again to the new instance, for example after recreation.
 */
public interface Detachable<T> {

    void onAttach(T target);

    void onDetach();
}
