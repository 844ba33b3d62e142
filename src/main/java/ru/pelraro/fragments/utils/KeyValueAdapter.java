package ru.pelraro.fragments.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of titled links read from two parallel string arrays: each row shows the key and opens
 * the value, a link, when tapped. The sub item type is the row height given to the constructor.
 */
public class KeyValueAdapter extends ItemTypeAdapter<RecyclerView.ViewHolder> {

    private final List<? extends KeyValueItem> mItems;
    private final int mLayoutId;
    private final int mItemHeight;

    public KeyValueAdapter(List<? extends KeyValueItem> items, int layoutId, int itemHeight) {
        mItems = items;
        mLayoutId = layoutId;
        mItemHeight = itemHeight;
    }

    /**
     * Pairs the keys array with the values array by index; the shorter array sets the length.
     */
    public static List<KeyValueItem> loadItems(Context context, int keysArrayId, int valuesArrayId) {
        Resources resources = context.getResources();
        String[] keys = resources.getStringArray(keysArrayId);
        String[] values = resources.getStringArray(valuesArrayId);
        List<KeyValueItem> items = new ArrayList<KeyValueItem>();
        for (int i = 0; i < Math.min(keys.length, values.length); i++) {
            items.add(new KeyValueItem(keys[i], values[i]));
        }
        return items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new KeyValueViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((KeyValueViewHolder) holder).bind(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getSubItemViewType(int position) {
        return mItemHeight;
    }

    /**
     * One row: its title and the link it opens.
     */
    public static class KeyValueItem {
        private final String mKey;
        private final String mValue;

        public KeyValueItem(String key, String value) {
            mKey = key;
            mValue = value;
        }

        public String getKey() {
            return mKey;
        }

        public String getValue() {
            return mValue;
        }
    }

    private static class KeyValueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView mTitle;
        private KeyValueItem mItem;

        KeyValueViewHolder(TextView itemView) {
            super(itemView);
            mTitle = itemView;
            itemView.setOnClickListener(this);
        }

        void bind(KeyValueItem item) {
            mItem = item;
            mTitle.setText(item.getKey());
        }

        @Override
        public void onClick(View v) {
            if (mItem == null || TextUtils.isEmpty(mItem.getValue())) {
                return;
            }
            try {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mItem.getValue())));
            } catch (ActivityNotFoundException e) {
                // nothing can open the link; the row stays as it is
            }
        }
    }
}
