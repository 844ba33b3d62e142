package ru.pelraro.sync;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

public class PullToRefreshPrefetchHandler extends PrefetchEventHandler {

	public PullToRefreshPrefetchHandler(Account account, Prefetcher prefetcher, Bundle bundle) {
		super(account, prefetcher, bundle);
	}

	@Override
	void handle(MailboxContext context) {
		// A null context is ignored; others must be BaseMailboxContext, since the cast throws
		// otherwise, and are pointed at the event's folder before the refresh.
		if (context != null) {
			((BaseMailboxContext) context).setFolder(getFolderId());
			getPrefetcher().onPullToRefresh(context);
		}
	}

	/**
	 * Puts the time of the check for new mail that asked for this prefetch into its event's extras.
	 */
	public static void putCheckNewTime(Bundle dataBundle, long checkNewTime) {
		dataBundle.putLong("EXTRA_KEY_CHECK_NEW_TIME", checkNewTime);
	}
}
