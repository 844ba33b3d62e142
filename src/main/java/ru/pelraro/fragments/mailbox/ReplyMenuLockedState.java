/*
 * Locked reply-menu state: on init only the reply button keeps a click listener, taken from the
 * menu, while the root view, reply-to-sender and forward buttons stop taking clicks.
 */
package ru.pelraro.fragments.mailbox;

public class ReplyMenuLockedState extends ReplyMenuHandler
{

    public ReplyMenuLockedState(ReplyMenuFragment fragment)
    {
        super(fragment);
    }

    @Override
    public void onInit()
    {
        fragment.getReplyButton().setOnClickListener(fragment.getMenu().getReplyClickListener());
        fragment.getRootView().setOnClickListener(null);
        fragment.getRootView().setClickable(false);
        fragment.getReplySenderButton().setClickable(false);
        fragment.getForwardButton().setClickable(false);

    }
}
