package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.MailViewFragment;

/**
 * The screen a mail list shows in: its toolbar, the mail chosen in the list, the home button.
 */
public interface ToolbarHeightProvider {
	boolean isHeaderVisible();

	void updateToolbar();

	void postEvent(MailViewFragment.GetMessageEvent messageEvent);

	int getToolbarHeight();

	void openMenu();

	void refresh();
}
