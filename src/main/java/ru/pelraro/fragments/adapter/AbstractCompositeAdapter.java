/*
 * Presents several child RecyclerView adapters as one list, with an ItemProvider controller
 * deciding which child and which child position each flat position belongs to. Item counts are
 * summed over the children, while view types and item ids are widened by the child's index so the
 * RecyclerView can tell them apart, and both are split back apart when holders are created. Data
 * observers are registered with the controller rather than with this adapter. Every holder made by
 * a child must implement SelectionListener, because holders are cast to it on creation and on
 * binding.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AbstractCompositeAdapter")
public abstract class AbstractCompositeAdapter<S> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The order of this list is the adapter index used in view types, item ids and
     * AdapterPositionInfo, so reordering or removing children changes all of them.
     */
    private final List<RecyclerView.Adapter<? extends SelectionListener>> adapters = new ArrayList<RecyclerView.Adapter<? extends SelectionListener>>();
    private final ItemProvider controller;
    @Nullable
    private final S extra;

    protected AbstractCompositeAdapter(ItemProvider controller, @Nullable S extra, RecyclerView.Adapter<? extends SelectionListener>... adapters) {
        this.controller = controller;
        this.extra = extra;
        addAdapters(adapters);
    }

    @SafeVarargs
    public AbstractCompositeAdapter(ItemProvider controller, RecyclerView.Adapter<? extends SelectionListener>... adapters) {
        this(controller, null, adapters);
    }

    /**
     * Adapters are appended, so children added earlier keep their index.
     */
    public final void addAdapters(RecyclerView.Adapter<? extends SelectionListener>... adapters) {
        this.adapters.addAll(Arrays.asList(adapters));
    }

    protected ItemProvider getController() {
        return controller;
    }

    @Nullable
    public S getExtra() {
        return extra;
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        getController().registerObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        getController().unregisterObserver(observer);
    }

    public void invalidateAll(){
        getController().invalidate();
    }

    @Override
    public int getItemCount() {
        // The total comes from the children, while positions are resolved by the controller, so
        // the two must agree or getItem may be asked for a position it does not know.
        int count = 0;
        for (RecyclerView.Adapter<? extends SelectionListener> a : getAdapters()) {
            count += a.getItemCount();
        }
        return count;
    }

    // View types of each child adapter are offset by 10000 times its index
    private int findAdapterIndex(int requiredId) {
        // Returns the first index whose band holds the type. For viewType 20003, index 0 gives
        // 20003 and index 1 gives 10003, both not below 10000, and index 2 gives 3, so the result
        // is 2.
        for (int index = 0;  index < getAdapters().size(); index++) {
            if (requiredId - index * 10000 < 10000) {
                return index;
            }
        }
        // A type beyond the last child's band falls back to the first adapter.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The controller turns the flat position into a child index and a position inside that
        // child.
        AdapterPositionInfo info = getController().getItem(position);
        RecyclerView.Adapter<? extends SelectionListener> adapter = getAdapters().get(info.getAdapterIndex());
        // Child view types must stay within 0..9999 to fit their band. For example, child 1
        // returning type 3 gives 10003.
        final int result = info.getAdapterIndex() * 10000 + adapter.getItemViewType(info.getRelativePosition());
        return result;
    }

    @Override
    public long getItemId(int position) {
        AdapterPositionInfo info = getController().getItem(position);
        int adapterIdx = info.getAdapterIndex();
        int relativePosition = info.getRelativePosition();
        RecyclerView.Adapter<? extends SelectionListener> adapter = getAdapters().get(adapterIdx);
        long localId = adapter.getItemId(relativePosition);
        // For child 2 with local id 5, the result is (2 << 32) + 5 = 8589934597.
        return getItemIdOffset(adapterIdx) + localId;
    }

    // The adapter index is kept in the upper 32 bits of the item id
    private long getItemIdOffset(int index) {
        return (long) index << 32;
    }

    /**
     * Keeps only the low 31 bits, so 8589934597 gives back 5 and the adapter index is dropped.
     */
    public static long toLocalId(long itemId) {
        return itemId & 0x7FFFFFFFl;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The child gets its own view type back: 10003 goes to child 1 as 3. The new holder is
        // then told onItemDeselected with the band base (10000 here), and a holder that is not a
        // SelectionListener throws ClassCastException.
        int index = findAdapterIndex(viewType);
        int itemId = index * 10000;
        RecyclerView.Adapter<? extends SelectionListener> adapter = getAdapters().get(index);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, viewType - itemId);
        ((SelectionListener) holder).onItemDeselected(itemId);
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder is bound by the child that owns this position, using the child's own
        // position.
        AdapterPositionInfo info = getController().getItem(position);
        int adapterIdx = info.getAdapterIndex();
        int relativePosition = info.getRelativePosition();
        RecyclerView.Adapter adapter = getAdapters().get(adapterIdx);
        bindAdapterViewHolder(adapter, holder, relativePosition);
    }

    /**
     * Calls onItemSelected with the relative position before the child binds, so the holder
     * receives the position before its views are filled. A raw cast is used because the child's
     * holder type is not known here.
     */
    protected <T extends RecyclerView.ViewHolder>  void bindAdapterViewHolder(RecyclerView.Adapter<?> adapter, T holder, int relativePosition) {
        ((SelectionListener) holder).onItemSelected(relativePosition);
        ((RecyclerView.Adapter)adapter).onBindViewHolder((T) holder, relativePosition);
    }

    protected List<RecyclerView.Adapter<? extends SelectionListener>> getAdapters() {
        return adapters;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Each child is told about attach and detach as if it were attached directly.
        for (RecyclerView.Adapter<? extends SelectionListener> adapter : adapters) {
            adapter.onAttachedToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        for (RecyclerView.Adapter<? extends SelectionListener> adapter : adapters) {
            adapter.onDetachedFromRecyclerView(recyclerView);
        }
    }
}
