/*
 * Pages through mail messages as fragments, taking its rows from an EndlessRegularAdapter and
 * showing a LoadingFragment as the last page while that adapter's isEnabled() is true. When the
 * HeaderProvider's current header is not found by binary search among the loaded messages, an
 * extra page is inserted at its sorted position. toAdapterPosition then shifts later pages back by
 * one to reach the underlying rows. Fragments detached in destroyItem are queued and removed in
 * one transaction at finishUpdate, unless instantiateItem reattaches them first. Change notices
 * from the inner adapter are received only while a pager observer exists, and they are held back
 * during a pager update and replayed after it.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.fragments.mailbox.HeadersListener;
import ru.pelraro.fragments.mailbox.LoadingFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "EndlessViewPagerAdapter")
public class EndlessViewPagerAdapter extends FragmentPagerAdapter {

    public interface HeaderProvider {
        @Nullable
        MailViewFragment.HeaderInfo<?> provideCurrentHeader();
    }

    private final EndlessRegularAdapter<RegularMailMessagesAdapter> adapter;
    private final EndlessScrollListener itemChangeTracker;
    /**
     * Fragments detached during the current pager update, kept in insertion order and drained by
     * removeScheduledFragments.
     */
    private final Set<Fragment> fragmentsToRemove = new LinkedHashSet<>();

    private final HeaderProvider headerProvider;
    private final FragmentManager fragmentManager;
    /**
     * True from startUpdate until removeScheduledFragments completes; while it is set,
     * notifyDataSetChanged only records a pending notification.
     */
    private boolean updating;
    private boolean pendingNotify;
    /**
     * Number of pager observers; the inner adapter observer is attached only while this is above
     * zero.
     */
    private int observerCount = 0;

    /**
     * Uses the same tag format FragmentPagerAdapter gives its fragments, so unscheduleFragment can
     * find the fragment attached for a page's item id.
     */
    public String makeFragmentTag(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    /**
     * Only onChanged is overridden, and the other AdapterDataObserver callbacks are empty by
     * default, so only full data-set changes of the inner adapter reach the pager.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            EndlessViewPagerAdapter.this.notifyDataSetChanged();
        }
    };

    public EndlessViewPagerAdapter(Context context, FragmentManager fm, HeaderProvider headerProvider, HeadersListener listener) {
        super(fm);

        fragmentManager = fm;
        // The message source gets null as its second argument. It is wrapped for banners and for
        // endless loading, and the same source is handed to the scroll tracker.
        final RegularMailMessagesAdapter source = new RegularMailMessagesAdapter(context, null, listener);
        adapter = new EndlessRegularAdapter<>(context, new BannersAdapterWrapper(source), listener, source);
        itemChangeTracker = new EndlessScrollDecoration(adapter, source);
        this.headerProvider = headerProvider;
    }

    @Nullable
    private MailViewFragment.HeaderInfo<?> getCurrentHeader() {
        return headerProvider.provideCurrentHeader();
    }

    public MailViewFragment.HeaderInfo<?> getHeaderInfo(int position) {
        // Valid positions exclude the loading page; the message lists the count, enabled flag and
        // header indexes to help trace mismatches.
        if (position >= getHeadersCount2() || position < 0) {
            throw new IllegalArgumentException("Check that 0<=position" +
                    " position < getHeadersCount(), position = " + position + ", isKeepOnAppending = " + adapter.isEnabled() + ", count = " + getCount()
                            + ", getCurrentHeaderIndex: " + getCurrentHeaderIndex() + ", getCurrentHeaderPosition: " + getCurrentHeaderPosition());
        }

        MailViewFragment.HeaderInfo<?> info;
        // The inserted page shows the provider's header itself, and any other page reads its state
        // from the data source. Example: with the header inserted at 2, page 3 maps to adapter row
        // 2.
        if (getCurrentHeaderIndex() == position) {
            info = getCurrentHeader();
        } else {
            int adapterPosition = toAdapterPosition(position);
            info = new MailViewFragment.MailMessageHeaderInfo(adapter.getDataSource().getStateForPosition(adapterPosition));
        }

        return info;
    }

    /**
     * Page count without the trailing loading page, that is, the number of pages that carry a
     * header.
     */
    public int getHeadersCount2() {
        int count = getCount();
        return adapter.isEnabled() ? count - 1 : count;
    }

    public int getCurrentHeaderPosition() {
        return findPositionByMessageId(this.getCurrentMessageId());
    }

    @Nullable
    public String getCurrentMessageId() {
        return getCurrentHeader() == null ? null : getCurrentHeader().getMailMessageId();
    }


    /**
     * Linear scan that calls getHeaderInfo for each page; it returns -1 when no page matches,
     * including when messageId is null.
     */
    public int findPositionByMessageId(String messageId) {
        int position = -1;
        for (int i = 0; i < getHeadersCount2(); ++i) {
            MailViewFragment.HeaderInfo<?> headerInfo = getHeaderInfo(i);
            if (headerInfo.getMailMessageId().equals(messageId)) {
                position = i;
                break;
            }
        }

        return position;
    }


    @Override
    public Fragment getItem(int position) {
        // Reports the row as visible to the scroll tracker before building the page; the last page
        // becomes a LoadingFragment only while loading is enabled.
        itemChangeTracker.onPositionVisible(toAdapterPosition(position));
        return adapter.isEnabled() && isLastPosition(position) ? new LoadingFragment() : MailViewFragment.newInstance(getHeaderInfo(position));
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        itemChangeTracker.onPositionVisible(toAdapterPosition(position));
    }

    @Override
    public void setPrimaryItem(View view, int position, Object object) {
        super.setPrimaryItem(view, position, object);
    }

    private boolean isLastPosition(int position) {
        return position == getCount() - 1;
    }

    /**
     * Maps a page to its row in the inner adapter: pages at or after the inserted header move back
     * one. Example: with the header at 2, page 5 gives row 4; with no inserted header (-1),
     * positions pass through unchanged.
     */
    public int toAdapterPosition(int position) {
        int headerIndex = getCurrentHeaderIndex();
        if (headerIndex != -1 && position >= headerIndex) {
            return position - 1;
        }

        return position;
    }

    /**
     * Returns -1 when there is no current header, or when the header is already in the list, so no
     * page is inserted.
     */
    private int getCurrentHeaderIndex() {
        int result = -1;

        MailViewFragment.HeaderInfo<?> currentHeader = getCurrentHeader();
        if (currentHeader != null) {
            // With no rows, or with only the loading row, the header becomes the first page.
            if (adapter.getItemCount() == 0 || adapter.getItemCount() == 1 && adapter.isEnabled()) {
                result = 0;
            } else {
                // A negative binary search result means the header is missing, and its complement
                // is the insertion index. Example: -3 gives index 2.
                int headerIndex = findHeaderIndex(adapter.getDataSource().getItems(), getCurrentHeader());
                if (headerIndex < 0) {
                    result = ~headerIndex; // the index to insert
                }
            }
        }

        return result;
    }

    public static int findHeaderIndex(List<MailMessage> list, MailViewFragment.HeaderInfo<?> header) {
        // Builds a probe message holding only the header's id. Collections.binarySearch needs the
        // list sorted in MailMessage's natural order, and it returns the index, or -(insertion
        // point)-1 when the id is absent.
        final MailMessage message = new MailMessage();
        message.setId(header.getMailMessageId());
        message.setMetaData("{from GETHEADERINDEX},server_id = " + message.getId() + "; db_id = " + message.getGeneratedId() + ";");

        return Collections.binarySearch(list, message);
    }

    @Override
    public int getItemPosition(Object object) {
        // The loading page is always reported as gone, so the pager recreates it whenever the data
        // changes.
        if (object instanceof LoadingFragment) {
            return POSITION_NONE;
        }

        MailViewFragment fragment = (MailViewFragment) object;
        // A message page keeps a slot while its message is still at some position; otherwise the
        // page is dropped.
        int position = findPositionByMessageId(fragment.getHeaderInfo().getMailMessageId());
        return position != -1 ? position : POSITION_NONE;
    }

    @Override
    public int getCount() {
        return getCurrentHeaderIndex() == -1 ? adapter.getItemCount() : adapter.getItemCount() + 1;
    }

    @Override
    public long getItemId(int position) {
        // The loading page gets id -2, and message pages use the hash of their message id.
        // FragmentPagerAdapter puts this id into the fragment tag, so a message keeps its fragment
        // when the list shifts.
        return adapter.isEnabled() && isLastPosition(position) ? -2 : getHeaderInfo(position).getMailMessageId().hashCode();
    }

    public EndlessRegularAdapter<RegularMailMessagesAdapter> getAdapter() {
        return adapter;
    }

    public void refreshAdapter() {
        getAdapter().getDataSource().findMatchIndex();
    }

    public void clearAdapter() {
        adapter.getDataSource().removeStaleSelections();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Marks the start of a pager update, so notifications are deferred until
        // removeScheduledFragments runs.
        updating = true;
        super.startUpdate(container);
    }

    @Override
    public void startUpdate(View container) {
        updating = true;
        super.startUpdate(container);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The super call only detaches the fragment; queuing it lets finishUpdate remove it from
        // the manager.
        super.destroyItem(container, position, object);
        scheduleRemoval((Fragment) object);
    }

    @Override
    public void destroyItem(View view, int position, Object object) {
        super.destroyItem(view, position, object);
        scheduleRemoval((Fragment) object);
    }

    private void scheduleRemoval(Fragment object) {
        fragmentsToRemove.add(object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // Runs after the super call has committed the pager's own transaction, so the removals
        // come after its attaches and detaches.
        super.finishUpdate(container);
        removeScheduledFragments();
    }

    @Override
    public void finishUpdate(View container) {
        super.finishUpdate(container);
        removeScheduledFragments();
    }

    private void removeScheduledFragments() {
        // When the manager is destroyed nothing here runs, and the queue, the updating flag and
        // any pending notification stay as they are.
        if (!fragmentManager.isDestroyed()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : fragmentsToRemove) {
                transaction.remove(fragment);
            }
            fragmentsToRemove.clear();
            transaction.commitAllowingStateLoss();
            // Executes the removals now, before a deferred notification starts a new pass over the
            // pages.
            fragmentManager.executePendingTransactions();
            updating = false;
            if (pendingNotify) {
                pendingNotify = false;
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object result = super.instantiateItem(container, position);
        // The super call may reattach an existing fragment found by its tag. Taking that fragment
        // out of the queue keeps finishUpdate from removing a page that is being shown again.
        unscheduleFragment(container, position);

        return result;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        Object result = super.instantiateItem(container, position);
        unscheduleFragment(container, position);

        return result;
    }

    private void unscheduleFragment(View container, int position) {
        String tag = makeFragmentTag(container.getId(), getItemId(position));

        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragmentsToRemove.remove(fragment);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Calls made during an update, for example from the inner adapter observer, are postponed
        // until removeScheduledFragments.
        if (updating) {
            pendingNotify = true;
        } else {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // The first pager observer hooks the inner adapter, and unregisterDataSetObserver unhooks
        // it when the count returns to zero.
        if (observerCount == 0) {
            adapter.registerAdapterDataObserver(dataObserver);
        }

        ++observerCount;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        --observerCount;

        if (observerCount == 0) {
            adapter.unregisterAdapterDataObserver(dataObserver);
        }
    }
}
