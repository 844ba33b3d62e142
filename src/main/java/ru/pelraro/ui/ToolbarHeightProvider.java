package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.MailViewFragment;

/**
 * Declares page navigation, page visibility and message-loaded callbacks.
 */
public interface ToolbarHeightProvider {
	boolean hasNext();

	void showNext();

	void onMessageLoaded(MailViewFragment.GetMessageEvent messageEvent);

	int getPageCount();

	void onPageShown();

	void onPageHidden();
}
