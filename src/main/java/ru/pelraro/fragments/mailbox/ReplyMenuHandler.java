/*
 * Stores the ReplyMenuFragment, then calls subclass onInit from the constructor, before subclass
 * fields are initialized.
 */
package ru.pelraro.fragments.mailbox;

public abstract class ReplyMenuHandler {

    protected final ReplyMenuFragment fragment;

    public ReplyMenuHandler(final ReplyMenuFragment fragment) {
        this.fragment = fragment;
        onInit();
    }

    protected abstract void onInit();
}
