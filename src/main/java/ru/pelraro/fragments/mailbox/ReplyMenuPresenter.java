/*
 * Sets up click handling for the reply menu. The reply button listens to itself, the root view
 * passes clicks to the menu's listener, and the sender-reply and forward buttons are made
 * clickable.
 */
package ru.pelraro.fragments.mailbox;

public class ReplyMenuPresenter extends ReplyMenuHandler{
    public ReplyMenuPresenter(ReplyMenuFragment fragment) {
        super(fragment);
    }

    @Override
    public void onInit() {
        fragment.getReplyButton().setOnClickListener(fragment.getReplyButton());
        fragment.getRootView().setOnClickListener(fragment.getMenu().getOnClickListener());
        fragment.getRootView().setClickable(true);
        fragment.getReplySenderButton().setClickable(true);
        fragment.getForwardButton().setClickable(true);
    }
}
