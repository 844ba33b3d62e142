/*
 * Loads a capped page of cached headers for one container and hands them to a HeadersLoadListener
 * receiver. The receiver first hears onLoadStarted from onAccess. access then fetches up to mLimit
 * cached headers, refreshes and counts the whole container, and delivers the count, the headers
 * and the adapter items in that order before completing. If the event is cancelled while its
 * fragment is added and the activity has no pending folder access, the app restarts into
 * ClearTaskActivity in a fresh task.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Intent;

import java.io.Serializable;
import java.util.List;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.ClearTaskActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "UpdateHeadersEvent")
public class UpdateHeadersEvent<T extends MailItem<?>, ID extends Serializable> extends OrdinaryHeadersEvent<T, ID, UpdateHeadersEvent.HeadersLoadListener<T>> {

    private static final long serialVersionUID = -7807093489994218765L;

    /**
     * Caps only the headers list; the count below covers the whole container.
     */
    private final int mLimit;

    protected UpdateHeadersEvent(ReceiverFragment<HeadersLoadListener<T>> fragment,
                                 EntityManagerFactory<T, ID> factory,
                                 ID containerId,
                                 int limit) {

        super(fragment, factory, containerId);
        mLimit = limit;
    }

    @Override
    public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        // Headers are fetched before the count, but the receiver is told the count first.
        List<T> headers = getMailHeaders(accessCallBackHolder);
        getReceiverOrThrow().onCountLoaded(countHeaders(accessCallBackHolder));
        getReceiverOrThrow().onHeadersLoaded(headers);
        // The adapter receives the same list that was passed to onHeadersLoaded.
        getReceiverOrThrow().getAdapter4().setItems(headers);
        onEventComplete();
    }

    protected List<T> getMailHeaders(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        return (List<T>) getFactory()
                .create(getDataManager())
                .getFromCache(getContainerId())
                .withAccessCallBack(accessCallBackHolder)
                .withoutFolderResolveCheck(0L)
                .limit(mLimit)
                .load();
    }

    @Override
    protected void onAccess() {
        // The receiver may already be gone here, so a null is skipped instead of thrown.
        HeadersLoadListener receiver = getReceiver();
        if(receiver != null) {
            receiver.onLoadStarted();
        }
    }

    private long countHeaders(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        // Uses refresh rather than the cache, with no limit, so the count reflects the refreshed
        // container.
        return getFactory()
                .create(getDataManager())
                .refresh(getContainerId())
                .withAccessCallBack(accessCallBackHolder)
                .countOf();
    }

    @Override
    public boolean onCancelled() {
        ReceiverFragment<?> receiverFragment = getFragment();
        if (receiverFragment != null && receiverFragment.isAdded()) {
            BaseMailActivity activity = (BaseMailActivity) receiverFragment.getActivity();
            // Restarts only when the BaseMailActivity host has no folder access pending.
            if (!activity.hasPendingFolderAccess()) {
                Intent intent = new Intent(activity, ClearTaskActivity.class);
                // CLEAR_TASK together with NEW_TASK empties the current task before
                // ClearTaskActivity starts; the old activity is then finished.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        }
        // Returns false in every case, whether or not a restart happened.
        return false;
    }

    public interface HeadersLoadListener<T extends MailItem<?>> extends HeadersEvent.AdapterProvider<T> {

        void onHeadersLoaded(List<T> mails);

        void onCountLoaded(long count);

        void onLoadStarted();
    }

}
