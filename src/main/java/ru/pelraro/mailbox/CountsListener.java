package ru.pelraro.mailbox;

public interface CountsListener {

	void onItemsCountChanged(final int totalUnreadCount, final int totalAccountUnreadCount);
}
