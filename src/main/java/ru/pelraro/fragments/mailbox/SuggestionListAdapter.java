package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import java.util.List;

import ru.pelraro.fragments.adapter.EndlessRegularAdapter;
import ru.pelraro.fragments.adapter.EndlessViewPagerAdapter;
import ru.pelraro.fragments.adapter.RegularMailMessagesAdapter;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.ui.ReadActivity;

/**
 * Headless fragment of the mail reader that pages the headers the reader swipes through. It owns
 * the headers listener (made by the subclass for a folder, a search or a thread) and receives the
 * loaded headers into the reader's pager adapter. It stays in the reader under the tag
 * {@code headers_accessor_fragment}, and keeps the paging position across recreation.
 */
public abstract class SuggestionListAdapter extends ReceiverFragment<HeadersEvent.AdapterProvider<?>> {

    private HeadersListener mHeadersListener;
    private final PagerReceiver mReceiver = new PagerReceiver();

    /**
     * Creates the listener that loads this reader's headers; this fragment is its request queue.
     */
    protected abstract HeadersListener createHeadersListener();

    public HeadersListener getHeadersListener() {
        if (mHeadersListener == null) {
            mHeadersListener = createHeadersListener();
        }
        return mHeadersListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            getHeadersListener().restoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mHeadersListener != null) {
            mHeadersListener.saveState(outState);
        }
    }

    @Override
    public HeadersEvent.AdapterProvider<?> getReceiver2() {
        return mReceiver;
    }

    /**
     * Puts the loaded headers into the reader's pager adapter; while headers are loading the pager
     * shows its trailing loading page.
     */
    private class PagerReceiver implements UpdateHeadersEvent.HeadersLoadListener<MailMessage>,
            RefreshMailHeadersEvent.RefreshReceiver<MailMessage>, GetMoreHeadersEvent.HeadersReceiver<MailMessage> {

        private EndlessRegularAdapter<RegularMailMessagesAdapter> getPagerAdapter() {
            ReadActivity activity = (ReadActivity) getActivity();
            EndlessViewPagerAdapter pagerAdapter = activity == null ? null : activity.getAdapter();
            return pagerAdapter == null ? null : pagerAdapter.getAdapter();
        }

        private void setLoadingVisible(boolean visible) {
            EndlessRegularAdapter<RegularMailMessagesAdapter> adapter = getPagerAdapter();
            if (adapter != null) {
                adapter.setLoadingVisible(visible);
            }
        }

        @Override
        public RegularMailMessagesAdapter getAdapter4() {
            EndlessRegularAdapter<RegularMailMessagesAdapter> adapter = getPagerAdapter();
            return adapter == null ? null : adapter.getDataSource();
        }

        @Override
        public EndlessRegularAdapter<RegularMailMessagesAdapter> getEndlessAdapter() {
            return getPagerAdapter();
        }

        @Override
        public void onLoadStarted() {
            setLoadingVisible(true);
        }

        @Override
        public void onHeadersLoaded(List<MailMessage> mails) {
            setLoadingVisible(false);
        }

        /**
         * An empty container has nothing more to page, so the pager drops its loading page.
         */
        @Override
        public void onCountLoaded(long count) {
            EndlessRegularAdapter<RegularMailMessagesAdapter> adapter = getPagerAdapter();
            if (adapter != null && count == 0) {
                adapter.setLoading(false);
            }
        }

        @Override
        public void onRefreshComplete(BaseCommand command) {
            setLoadingVisible(false);
        }

        @Override
        public boolean isRefreshCancelled() {
            setLoadingVisible(false);
            return true;
        }

        @Override
        public void setResult(BaseCommand command) {
            setLoadingVisible(false);
        }
    }
}
