/*
 * Decides whether an endless list of mail items should keep showing its loading state. When run,
 * it counts a container's items on the server, then counts them in the local cache with the limit
 * applied, and turns loading on when the server count is higher or the cache count is -1.
 * Cancelling turns loading off. Both counts use an accessor made by the factory and share one
 * callback holder.
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailItem;

public class CheckMoreEvent<T extends MailItem<?>, ID extends Serializable>
		extends OrdinaryHeadersEvent<T, ID, HeadersEvent.AdapterProvider<T>> {

	private static final long serialVersionUID = 6304764817730283266L;

	/**
	 * Applied to the cache count only; the server count is taken without a limit.
	 */
	private final int mLimit;

	public CheckMoreEvent(ReceiverFragment<HeadersEvent.AdapterProvider<T>> fragment, EntityManagerFactory<T, ID> entityManagerFactory, ID containerId, int limit) {
		super(fragment, entityManagerFactory, containerId);
		mLimit = limit;
	}

	long getCountInCache(AccessCallBackHolder callBackHolder) throws AccessibilityException {
		return getFactory().create(getDataManager()).getFromCache(getContainerId())
				.withAccessCallBack(callBackHolder).withoutPinAccessCheck().limit(mLimit).countOf();
	}

	/**
	 * Refreshes the container from the server and counts it, skipping the pin, authorization and
	 * all-folders access checks; the cache count skips only the pin check.
	 */
	long getCountOnServer(AccessCallBackHolder callBackHolder) throws AccessibilityException {
		return getFactory().create(getDataManager()).refresh(getContainerId())
				.withAccessCallBack(callBackHolder).withoutPinAccessCheck().withoutAuthorizedAccessCheck().withoutAllFoldersAccessCheck().countOf();
	}
	
	@Override
	public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
		// The server is counted before the cache. For example, 120 on the server and 50 in the
		// cache turns loading on, while 50 and 50 turns it off.
		long serverCount = getCountOnServer(callBackHolder);
		long localCount = getCountInCache(callBackHolder);
		// more items are available when the server holds more than the cache, or the cache count is -1
		getReceiverOrThrow().getEndlessAdapter().setLoading(serverCount > localCount || localCount == -1);
		onEventComplete();
	}

	@Override
	public boolean onCancelled() {
		HeadersEvent.AdapterProvider<T> receiver = getReceiver();
		if (receiver != null) {
			receiver.getEndlessAdapter().setLoading(false);
		}
		// The receiver may already be gone, hence the null check before clearing loading.
		return false;
	}
}
