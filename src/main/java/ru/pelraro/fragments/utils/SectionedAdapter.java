package ru.pelraro.fragments.utils;

import android.support.v7.widget.RecyclerView;

/**
 * Shows sections one after another, in the order they were added; each section is an adapter of
 * its own, as in {@link CompositeAdapter}.
 */
public class SectionedAdapter extends CompositeAdapter {

    public void addSection(ItemTypeAdapter<RecyclerView.ViewHolder> section) {
        addAdapter(section);
    }
}
