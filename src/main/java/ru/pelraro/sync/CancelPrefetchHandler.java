/*
 * Prefetch event handler that passes the mailbox context it is given straight to the Prefetcher's
 * onCancel; it reads nothing from the event bundle.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

public class CancelPrefetchHandler extends PrefetchEventHandler {

	public CancelPrefetchHandler(Account account, Prefetcher prefetcher, Bundle bundle) {
		super(account, prefetcher, bundle);
	}

	@Override
	void handle(MailboxContext context) {
		getPrefetcher().onCancel(context);
	}
}
