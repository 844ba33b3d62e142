/*
 * Adapter with exactly one item, whose view a subclass builds in createView. Binding does nothing,
 * so the view is shown as created.
 */
package ru.pelraro.fragments.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class SingleViewAdapter extends ItemTypeAdapter<RecyclerView.ViewHolder> {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SingleViewHolder(createView(parent));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // do nothing
    }

    @Override
    public int getItemCount() {
        // Fixed at 1, so inside a CompositeAdapter this adapter takes up a single position.
        return 1;
    }

    protected abstract View createView(ViewGroup parent);

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter.
     */
    public class SingleViewHolder extends RecyclerView.ViewHolder {

        public SingleViewHolder(View itemView) {
            super(itemView);
        }
    }

}
