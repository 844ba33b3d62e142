/*
 * Joins several ItemTypeAdapters into one RecyclerView list by placing their items one after
 * another. A global position is mapped to a child by subtracting each earlier child's item count.
 * The child's index in the list serves as the view type, so onCreateViewHolder can hand the work
 * to the child that owns that type.
 */
package ru.pelraro.fragments.utils;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CompositeAdapter extends ItemTypeAdapter<RecyclerView.ViewHolder> {

    /**
     * List order is section order; each addition refreshes the whole list.
     */
    private List<ItemTypeAdapter<RecyclerView.ViewHolder>> adapters = new ArrayList<>();

    public void addAdapter(ItemTypeAdapter<RecyclerView.ViewHolder> adapter) {
        adapters.add(adapter);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a child index from getItemViewType, and the child always receives 0 as its
        // own view type.
        return adapters.get(viewType).onCreateViewHolder(parent, 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        for (RecyclerView.Adapter adapter : adapters) {
            // Example: children with 2 and 3 items at position 3; 3 is not below 2, so the
            // position becomes 1 and item 1 of the second child is bound.
            if (position < adapter.getItemCount()) {
                adapter.onBindViewHolder(holder, position);
                break;
            }
            position -= adapter.getItemCount();
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerView.Adapter adapter : adapters) {
            count += adapter.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        for (int i = 0; i < adapters.size(); ++i) {
            RecyclerView.Adapter adapter = adapters.get(i);
            if (position < adapter.getItemCount()) {
                return i;
            }
            position -= adapter.getItemCount();
        }
        // Reached only when the position is at or past the total item count.
        throw new RuntimeException("Should not reach here");
    }

    @Override
    public int getSubItemViewType(int position) {
        for (int i = 0; i < adapters.size(); ++i) {
            ItemTypeAdapter<RecyclerView.ViewHolder> adapter = adapters.get(i);
            if (position < adapter.getItemCount()) {
                // Returns the type the owning child reports for its local position.
                return adapter.getSubItemViewType(position);
            }
            position -= adapter.getItemCount();
        }
        throw new RuntimeException("Should not reach here");
    }
}
