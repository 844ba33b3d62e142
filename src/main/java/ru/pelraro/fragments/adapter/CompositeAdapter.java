/*
 * Keeps one flat list of entries built from a root adapter and any number of secondary adapters,
 * and exposes that list through ItemProvider to registered RecyclerView observers. Each entry
 * records its source id, its position in that source and the source's comparable key. The root is
 * wrapped in a SortedSource with id 0 and its items are appended in order. Each secondary source
 * is placed into that list at the indexes its BannerPlacement reports. Each source listens to its
 * own adapter, rebuilds its share of the list on a change and then notifies the outer observers.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedSet;
import java.util.TreeSet;

import ru.pelraro.mailbox.content.ContentMerger;

public class CompositeAdapter implements ItemProvider<RecyclerView.AdapterDataObserver>
{
    /**
     * ID adapter
     * used to join adapters without non-default id  field
     */
    public static class IdAdapter extends DelegatingAdapter
    {

        public IdAdapter(RecyclerView.Adapter adapter)
        {
            super(adapter);
        }

        /**
         * Uses the wrapped adapter's long item id, boxed, as the comparable key, so entries from
         * this adapter sort by that id.
         */
        @Override
        public Comparable getCustomId(int position)
        {
            return getAdapter().getItemId(position);
        }
    }

    /**
     * Forwards every RecyclerView.Adapter call, including observer registration, to the wrapped
     * adapter. An observer registered on the wrapper therefore receives the wrapped adapter's own
     * notifications. Subclasses supply getCustomId, the key used when entries are built and
     * compared.
     */
    public static abstract class DelegatingAdapter<T extends RecyclerView.ViewHolder, U extends Comparable<U>> extends RecyclerView.Adapter<T>
    {
        private final RecyclerView.Adapter<T> mAdapter;

        public DelegatingAdapter(RecyclerView.Adapter<T> adapter)
        {
            mAdapter = adapter;
        }

        @SuppressWarnings("unchecked")
        public RecyclerView.Adapter<T> getAdapter()
        {
            return mAdapter;
        }

        @Override
        public T onCreateViewHolder(final ViewGroup parent, int viewType)
        {
            return mAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public int getItemCount()
        {
            return mAdapter.getItemCount();
        }

        @Override
        public long getItemId(int position)
        {
            return mAdapter.getItemId(position);
        }

        @Override
        public int getItemViewType(int position)
        {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer)
        {
            mAdapter.registerAdapterDataObserver(observer);
        }

        @Override
        public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer)
        {
            mAdapter.unregisterAdapterDataObserver(observer);
        }

        @Override
        public void onBindViewHolder(final T holder, final int position)
        {
            mAdapter.onBindViewHolder(holder, position);
        }

        public abstract U getCustomId(int position);
    }

    /**
     * Ties one source adapter to its id and optional sorter, and listens to that adapter's change
     * notifications. It is also the element type of the ordered observers set.
     */
    private static abstract class SourceObserver extends RecyclerView.AdapterDataObserver implements Comparable<SourceObserver>
    {
        private final DelegatingAdapter<? extends SelectionListener, ? extends Comparable> source;
        /**
         * Null only for the root source; createSource always sets it for secondary sources.
         */
        private BannerPlacement sorter;
        private final int sourceId;

        SourceObserver(DelegatingAdapter<? extends SelectionListener, ? extends Comparable> source, int sourceId)
        {
            this.source = source;
            this.sourceId = sourceId;
        }

        public void register()
        {
            source.registerAdapterDataObserver(this);
        }

        public void unregister()
        {
            source.unregisterAdapterDataObserver(this);
        }

        public void setSorter(BannerPlacement sorter)
        {
            this.sorter = sorter;
        }

        public boolean hasSorter()
        {
            return sorter != null;
        }

        /**
         * Takes a snapshot with one entry for each current position of the source, in adapter
         * order, keyed by getCustomId.
         */
        public List<AdapterPositionInfo<? extends Comparable>> buildItems()
        {
            List<AdapterPositionInfo<? extends Comparable>> items = new ArrayList<>();

            for (int i = 0; i < source.getItemCount(); ++i)
            {
                items.add(new AdapterPositionInfo<>(i, sourceId, source.getCustomId(i)));
            }
            return items;
        }

        public DelegatingAdapter<? extends SelectionListener, ? extends Comparable> getSource()
        {
            return source;
        }

        public BannerPlacement getSorter()
        {
            return sorter;
        }

        public int getSourceId()
        {
            return sourceId;
        }

        @Override
        public boolean equals(final Object o)
        {
            if (this == o) return true;
            if (!(o instanceof SourceObserver)) return false;
            final SourceObserver that = (SourceObserver) o;

            return source.equals(that.source) && sorter.equals(that.sorter) && sourceId == that.sourceId;

        }

        @Override
        public int hashCode()
        {
            int result = super.hashCode();
            result = 31 * result + source.hashCode();
            result = 31 * result + sorter.hashCode();
            result = 31 * result + sourceId;
            return result;
        }

        /**
         * Orders the observers set: sources without a sorter come first, then sources whose sorter
         * has no more, then those that have more, and within a group the higher sourceId comes
         * first. For example, ids 1 and 2 with equal sorter state give another.sourceId - sourceId
         * = -1 for id 2, so 2 precedes 1. A result of 0 makes the TreeSet treat the new observer
         * as a duplicate, and addSource then skips it.
         */
        @Override
        public int compareTo(final SourceObserver another)
        {
            if (equals(another))
                return 0;
            if (hasSorter() != another.hasSorter())
                return hasSorter() ? 1 : -1;
            if (hasSorter() && (sorter.hasMore() != another.sorter.hasMore()))
            {
                return sorter.hasMore() ? 1 : -1;
            }
            return another.sourceId - sourceId;
        }
    }

    /**
     * Secondary source whose sorter is not a DateSortOrder; it merges its adapter's snapshot into
     * the shared list using ascending key order.
     */
    private class MergingSource extends SourceObserver
    {
        private final ContentMerger<AdapterPositionInfo<? extends Comparable>> merger = new ContentMerger<>(true, true, new MergerDelegate(this, ascComparator));

        MergingSource(DelegatingAdapter<? extends SelectionListener, ? extends Comparable> source,
                      int sourceId)
        {
            super(source, sourceId);
        }


        @SuppressWarnings("unchecked")
        private void mergeItems()
        {
            // Takes a fresh snapshot, merges it into items through MergerDelegate, then re-places
            // every secondary source whose sorter has more.
            final List list = buildItems();
            merger.merge(list);
            refresh();
        }

        @Override
        public void onChanged()
        {
            super.onChanged();
            mergeItems();
            notifyChanged();
        }

        /**
         * Passes the source adapter's own positionStart and itemCount to the outer observers
         * without translating them.
         */
        @Override
        public void onItemRangeChanged(final int positionStart, final int itemCount)
        {
            mergeItems();
            notifyRangeChanged(positionStart, itemCount);
        }

        /**
         * Inserts, removes and moves all fall back to a full rebuild and a full change
         * notification.
         */
        @Override
        public void onItemRangeInserted(final int positionStart, final int itemCount)
        {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(final int positionStart, final int itemCount)
        {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount)
        {
            onChanged();
        }
    }

    /**
     * Source for a DateSortOrder sorter: it does not merge, and on any change it only removes and
     * re-places its own entries, and only while its sorter has more.
     */
    private class ImmediateSource extends SourceObserver
    {
        ImmediateSource(DelegatingAdapter<? extends SelectionListener, ? extends Comparable> source, int sourceId)
        {
            super(source, sourceId);
        }

        @Override
        public void onChanged()
        {
            refreshFrom(this);
            notifyChanged();
        }

        @Override
        public void onItemRangeChanged(final int positionStart, final int itemCount)
        {
            refreshFrom(this);
            notifyRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(final int positionStart, final int itemCount)
        {
            refreshFrom(this);
            notifyChanged();
        }

        @Override
        public void onItemRangeRemoved(final int positionStart, final int itemCount)
        {
            refreshFrom(this);
            notifyChanged();
        }

        @Override
        public void onItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount)
        {
            refreshFrom(this);
            notifyChanged();
        }
    }

    /**
     * Used only for the root. It merges with descending key order and can rebuild the list from
     * scratch.
     */
    private class SortedSource extends SourceObserver
    {
        private final ContentMerger<AdapterPositionInfo<? extends Comparable>> merger = new ContentMerger<>(true, true, new MergerDelegate(this, descComparator));

        SortedSource(DelegatingAdapter<? extends SelectionListener, ? extends Comparable> source, int sourceId)
        {
            super(source, sourceId);
        }


        @SuppressWarnings("unchecked")
        private void mergeItems()
        {
            final List list = buildItems();
            // An empty root wipes the whole list, including entries from other sources. When the
            // list is empty afterward, or was already empty, every root item is appended before
            // merging. For example, on the first load with 3 root items, all 3 are added here and
            // then merged.
            if (list.isEmpty())
            {
                items.clear();
            }
            if (items.isEmpty())
            {
                addFrom(this);
            }
            merger.merge(list);
            refresh();
        }

        @Override
        public void onChanged()
        {
            mergeItems();
            notifyChanged();
        }

        @Override
        public void onItemRangeChanged(final int positionStart, final int itemCount)
        {
            mergeItems();
            notifyRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(final int positionStart, final int itemCount)
        {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(final int positionStart, final int itemCount)
        {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount)
        {
            onChanged();
        }
    }


    /**
     * Callbacks that let ContentMerger read and trim the shared items list for one owner source.
     * The list is live, so removals made here change items directly.
     */
    private class MergerDelegate extends ContentMerger.ContentMergerDelegate<AdapterPositionInfo<? extends Comparable>>
    {
        private SourceObserver owner;

        MergerDelegate(SourceObserver owner, Comparator<AdapterPositionInfo<? extends Comparable>> comparator)
        {
            super(comparator);
            this.owner = owner;
        }

        @Override
        public long getWholeDatasetSize()
        {
            return items.size();
        }

        /**
         * Ignores top and bottom and always hands back the whole live list.
         */
        @Override
        public List<AdapterPositionInfo<? extends Comparable>> getCorrespondingRange(final AdapterPositionInfo<? extends Comparable> top,
                                                                       final AdapterPositionInfo<? extends Comparable> bottom,
                                                                       final List<AdapterPositionInfo<? extends Comparable>> sortedMerger)
        {
            return items;
        }

        @Override
        public boolean hasElement(final AdapterPositionInfo Identifier)
        {
            return true;
        }

        /**
         * Entries from other sources are skipped, so each merge only affects the owner's entries.
         */
        @Override
        public boolean isSkipped(final AdapterPositionInfo adapterPositionInfo)
        {
            return adapterPositionInfo.getAdapterIndex() != owner.getSourceId();
        }

        /**
         * Walks from the front and removes owner entries that order before info, stopping at the
         * first owner entry at or after it; a null info removes every owner entry. For example,
         * with ascComparator, owner keys 1, 3, 5 and info key 4 remove 1 and 3 and return 2.
         */
        @Override
        public int removeTop(final AdapterPositionInfo<? extends Comparable> info)
        {
            final ListIterator<AdapterPositionInfo<? extends Comparable>> iterator = items.listIterator();
            int count = 0;
            while (iterator.hasNext())
            {
                final AdapterPositionInfo<? extends Comparable> next = iterator.next();
                if (isSkipped(next))
                {
                    // skip non-owner items
                    continue;
                }
                if ((info != null) && (getComparator().compare(next, info) >= 0))
                {
                    break;
                }
                iterator.remove();
                ++count;
            }
            return count;
        }

        /**
         * Mirror of removeTop: walks from the end and removes owner entries that order after info.
         * A null info removes every owner entry. Returns the number removed.
         */
        @Override
        public int removeBottom(final AdapterPositionInfo<? extends Comparable> info)
        {
            int index = items.size();
            int count = 0;
            final ListIterator<AdapterPositionInfo<? extends Comparable>> iterator = items.listIterator(index);
            while (iterator.hasPrevious())
            {
                final AdapterPositionInfo<? extends Comparable> previous = iterator.previous();
                if (isSkipped(previous))
                {
                    // skip non-owner items
                    continue;
                }
                if ((info != null) && (getComparator().compare(previous, info) <= 0))
                {
                    break;
                }
                iterator.remove();
                ++count;
            }
            return count;
        }

        /**
         * Copies the old entry's relative position onto the entry now at index in items.
         */
        @Override
        public void onElementChanged(final AdapterPositionInfo old,
                                     final AdapterPositionInfo updated,
                                     final int index)
        {
            items.get(index).setRelativePosition(old.getRelativePosition());
        }
    }

    /**
     * Notifies only the observers added through registerObserver, not the source adapters'
     * observers.
     */
    private void notifyChanged()
    {
        for (RecyclerView.AdapterDataObserver observer : dataObservers)
            observer.onChanged();
    }

    private void notifyRangeChanged(int positionStart, int itemCount)
    {
        for (RecyclerView.AdapterDataObserver observer : dataObservers)
            observer.onItemRangeChanged(positionStart, itemCount);
    }

    /**
     * Never in observers, so refresh, populateAll and clearAll leave root entries alone.
     */
    private final SourceObserver root;
    private final SortedSet<SourceObserver> observers = new TreeSet<>();
    /**
     * The merged list that getItem and size read. Entries with adapter index 0 belong to the root.
     */
    private final List<AdapterPositionInfo<? extends Comparable>> items = new ArrayList<>();
    private final List<RecyclerView.AdapterDataObserver> dataObservers = new ArrayList<>();

    /**
     * Both comparators call the keys' raw compareTo, so every key in the list must be comparable
     * with the others or a ClassCastException is thrown. They are instance fields set before the
     * constructor body runs, so the root SortedSource created there already sees them.
     */
    private final Comparator<AdapterPositionInfo<? extends Comparable>> ascComparator = new Comparator<AdapterPositionInfo<? extends Comparable>>()
    {
        @Override
        public int compare(final AdapterPositionInfo<? extends Comparable> lhs, final AdapterPositionInfo<? extends Comparable> rhs)
        {
            @SuppressWarnings("unchecked") final int result = lhs.getId().compareTo(rhs.getId());
            return result;
        }
    };
    private final Comparator<AdapterPositionInfo<? extends Comparable>> descComparator = new Comparator<AdapterPositionInfo<? extends Comparable>>()
    {
        @Override
        public int compare(final AdapterPositionInfo<? extends Comparable> lhs, final AdapterPositionInfo<? extends Comparable> rhs)
        {
            @SuppressWarnings("unchecked") final int result = rhs.getId().compareTo(lhs.getId());
            return result;
        }
    };

    /**
     * @param root root adapter that is considered default and which ids are used
     */
    public CompositeAdapter(DelegatingAdapter<? extends SelectionListener, ? extends Comparable> root)
    {
        // Root gets id 0, which populateFrom relies on to count root entries.
        this.root = new SortedSource(root, 0);
        this.root.register();
        // Appends every root item in adapter order as the starting list.
        addFrom(this.root);
    }

    /**
     * Wraps the adapter according to its sorter and registers it for changes only if the set
     * accepted it as new. No entries are placed here; populateAll or a later change notification
     * does that.
     */
    public void addSource(int sourceId, DelegatingAdapter<? extends SelectionListener, ? extends Comparable> source, BannerPlacement sorter)
    {
        final SourceObserver mergingSource = createSource(sorter, source, sourceId);

        if (observers.add(mergingSource))
        {
            mergingSource.register();
        }
    }

    int size()
    {
        return items.size();
    }

    void refresh()
    {
        refreshSet(observers);
    }

    public void populateAll()
    {
        populateSet(observers);
    }

    /**
     * Removes every secondary source's entries and leaves root entries in place.
     */
    void clearAll()
    {
        for (SourceObserver adapters : observers)
        {
            removeFrom(adapters);
        }
    }

    private void populateSet(final SortedSet<SourceObserver> set)
    {
        for (SourceObserver adapters : set)
        {
            populateFrom(adapters);
        }
    }

    /**
     * Inserts the source's items in order, so the n-th sorted position receives source item n.
     * Each position counts only root entries and entries this call has already inserted. Positions
     * at or past the end of the list are not placed.
     */
    private void populateFrom(final SourceObserver source)
    {
        final DelegatingAdapter<? extends SelectionListener, ? extends Comparable> adapter = source.getSource();
        final BannerPlacement sorter = source.getSorter();
        final int sourceId = source.getSourceId();
        // The sort is needed because the loop consumes the positions strictly in ascending order.
        final List<Integer> positions = sorter.positionsFor(adapter);
        Collections.sort(positions);
        int immutableCount = 0;
        int shiftCount = 0;
        for (int k = 0; (k < items.size()) && (shiftCount < positions.size()); ++k)
        {
            final int position = positions.get(shiftCount);
            // For example, with root r0..r4 and positions 0 and 3: k=0 inserts s0; k=1 and k=2
            // pass r0 and r1, so immutableCount becomes 2; at k=3, 3-1 equals 2, so s1 is
            // inserted, giving s0 r0 r1 s1 r2.
            if ((position == 0) || (position - shiftCount == immutableCount))
            {
                items.add(k, new AdapterPositionInfo<Comparable>(shiftCount, sourceId, adapter.getCustomId(shiftCount)));
                ++shiftCount;
            }
            // After an insert this reads the new entry, which is not a root entry, so only root
            // entries raise immutableCount.
            final boolean isImmutableItem = items.get(k).getAdapterIndex() == 0;
            if (isImmutableItem)
            {
                ++immutableCount;
            }
        }
    }

    private void refreshSet(final SortedSet<SourceObserver> set)
    {
        for (SourceObserver adapter : set)
        {
            refreshFrom(adapter);
        }
    }

    /**
     * Does nothing once the sorter reports no more; otherwise it drops the source's entries and
     * places them again.
     */
    private void refreshFrom(final SourceObserver source)
    {
        if (source.getSorter().hasMore())
        {
            removeFrom(source);
            populateFrom(source);
        }
    }

    private void removeFrom(final SourceObserver source)
    {
        final List<AdapterPositionInfo<? extends Comparable>> toBeDeleted = new ArrayList<>();
        for (AdapterPositionInfo<? extends Comparable> item : items)
        {
            if (item.getAdapterIndex() == source.getSourceId())
                toBeDeleted.add(item);
        }
        items.removeAll(toBeDeleted);
    }

    /**
     * Appends every item of the source at the end, with no placement rules.
     */
    private void addFrom(final SourceObserver source)
    {
        final DelegatingAdapter<? extends SelectionListener, ? extends Comparable> adapter = source.getSource();
        for (int k = 0; k < adapter.getItemCount(); ++k)
        {
            final AdapterPositionInfo<Comparable> newItem = new AdapterPositionInfo<>(k, source.getSourceId(), adapter.getCustomId(k));
            items.add(newItem);
        }
    }


    private SourceObserver createSource(final BannerPlacement sorter, final DelegatingAdapter<? extends SelectionListener, ? extends Comparable> source, int sourceId)
    {
        final SourceObserver mergingSource;
        if (sorter instanceof DateSortOrder)
        {
            mergingSource = new ImmediateSource(source, sourceId);
        }
        else
        {
            mergingSource = new MergingSource(source, sourceId);
        }
        // The sorter must be set before the source goes into the observers set, because compareTo
        // reads it.
        mergingSource.setSorter(sorter);
        return mergingSource;
    }

    @Override
    public AdapterPositionInfo getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public void registerObserver(RecyclerView.AdapterDataObserver observer)
    {
        dataObservers.add(observer);
    }

    @Override
    public void unregisterObserver(RecyclerView.AdapterDataObserver observer)
    {
        dataObservers.remove(observer);
    }

    @Override
    public void invalidate()
    {
        refresh();
    }

    /**
     * Detaches from every source adapter and drops the outer observers; items is left as it is.
     */
    public void release()
    {
        dataObservers.clear();
        root.unregister();
        for (SourceObserver source : observers)
        {
            source.unregister();
        }
    }
}
