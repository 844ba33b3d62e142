package ru.pelraro.fragments.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link KeyValueAdapter} used as a section of a {@link SectionedAdapter}.
 */
public class KeyValueSection extends KeyValueAdapter {

    public KeyValueSection(List<Item> items, int layoutId, int itemHeight) {
        super(items, layoutId, itemHeight);
    }

    public static List<Item> fromResources(Context context, int keysArrayId, int valuesArrayId) {
        List<Item> items = new ArrayList<Item>();
        for (KeyValueItem item : loadItems(context, keysArrayId, valuesArrayId)) {
            items.add(new Item(item.getKey(), item.getValue()));
        }
        return items;
    }

    /**
     * One row of the section.
     */
    public static class Item extends KeyValueItem {
        public Item(String key, String value) {
            super(key, value);
        }
    }
}
