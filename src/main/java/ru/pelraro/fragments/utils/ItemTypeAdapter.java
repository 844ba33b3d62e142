package ru.pelraro.fragments.utils;

import android.support.v7.widget.RecyclerView;

/**
 * Adapter exposing a per-item type inside its own range, used when nested in CompositeAdapter.
 */
public abstract class ItemTypeAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    /**
     * Returns the type of the item at the given position within this adapter.
     */
    public abstract int getSubItemViewType(int position);
}
