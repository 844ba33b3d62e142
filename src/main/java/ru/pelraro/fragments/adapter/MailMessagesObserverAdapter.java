/*
 * Base for mail list adapters that follow mailbox data through an observer on the shared
 * CommonDataManager. findMatchIndex registers the observer and removeStaleSelections unregisters
 * it, so each registration needs a matching unregistration to stop callbacks. Change events start
 * a load on the headers listener, invalidation also redraws the list, and cleanup empties it.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import java.util.ArrayList;

import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.fragments.mailbox.HeadersListener;
import ru.pelraro.mailapp.analytics.MailListUseCase;
import ru.pelraro.mailbox.CountsListener;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

public abstract class MailMessagesObserverAdapter<V extends MailItem<?>, T extends MailItemViewHolder> extends BaseMailMessagesAdapter<V, T> {

    private final MailboxDataObserver observer;
    private final HeadersListener mailboxSource;
    private final CommonDataManager dataManager;

    public MailMessagesObserverAdapter(Context context, CountsListener listener, HeadersListener headersListener) {
        super(context, listener);
        this.dataManager = CommonDataManager.from(context);
        // createObserver runs inside this constructor, before mailboxSource is assigned and before
        // any subclass field initializers, so an implementation should rely only on its argument.
        this.observer = createObserver(headersListener);
        this.mailboxSource = headersListener;
    }

    public CommonDataManager inflateItemLayout() {
        return dataManager;
    }

    public void removeStaleSelections() {
        dataManager.unregisterObserver(observer);
    }

    public void findMatchIndex() {
        dataManager.registerObserver(observer);
    }

    protected abstract MailboxDataObserver createObserver(HeadersListener headersListener);

    class MailboxDataObserver extends ResourceObserver {
        /**
         * The observer keeps its own copy of the listener, separate from the adapter's field of
         * the same name.
         */
        private HeadersListener mailboxSource;

        MailboxDataObserver(HeadersListener mailboxSource, String... resources) {
            super(resources);
            this.mailboxSource = mailboxSource;
        }

        @UseCaseAnalytics
        @Override
        public void onChanged() {
            super.onChanged();
            // A data change only starts a load here and, unlike onInvalidated, does not redraw.
            mailboxSource.onLoadStarted();
            Context context = MailMessagesObserverAdapter.this.getContext();
            String value = String.valueOf("");
            if (!(context instanceof NullContextWrapper)) {
                AnalyticsHolder.getLogger(context).logUseCase(MailListUseCase.RESOURCEOBSERVABLE_ONCHANGED, value);
            }
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            mailboxSource.onLoadStarted();
            MailMessagesObserverAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onCleanedUp() {
            // Cleanup empties the shown mail list instead of starting a load.
            MailMessagesObserverAdapter.this.setItems(new ArrayList());
        }
    }
}
