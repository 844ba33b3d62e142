/*
 * Shows push filters as checkbox rows, with selection held as keys in the list passed to the
 * constructor. A row tap toggles its key only when the network is available and the adapter is
 * enabled. The tap sets the changed flag and resets the "already_send" preference to false.
 * setSelection, clearSelection and selectDefaults replace the selection without touching the
 * changed flag.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.pelraro.connectivity.DeviceUtils;

public class PushFilterAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<PushFilter> filters;
    /**
     * Stored as passed, so each change here also changes the caller's list. contains and remove
     * compare keys by equals.
     */
    private final List<String> selectedKeys;
    private final ItemClickListener clickListener;

    private boolean enabled = true;
    /**
     * Set to true only by a row tap or by setChanged; reset via setChanged(false).
     */
    private boolean changed;

    public PushFilterAdapter(Context context, List<PushFilter> filters, List<String> selectedKeys) {
        this.inflater = LayoutInflater.from(context);
        this.filters = filters;
        this.selectedKeys = selectedKeys;
        clickListener = new ItemClickListener();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public Object getItem(int position) {
        return filters.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PushFilter pushFilter = filters.get(position);
        ViewHolder holder;
        // Holder and click listener are attached once per inflated row. holder.filter is rewritten
        // on every bind, so a recycled row toggles the filter it currently shows.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.push_filter_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            convertView.setOnClickListener(clickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(pushFilter.getTitle(getInflater().getContext()));
        holder.filter = pushFilter;
        // The checkbox is display only; the checked state is derived from key membership on each
        // bind.
        boolean itemChecked = selectedKeys.contains(pushFilter.getKey());
        holder.checkBox.setChecked(itemChecked);
        applyEnabledState(convertView);
        return convertView;
    }

    private void applyEnabledState(View convertView) {
        convertView.setEnabled(enabled);
    }

    public final void setItemsEnabled(boolean value){
        enabled = value;
        notifyDataSetChanged();
    }

    public final List<String> getSelectedKeys() {
        return selectedKeys;
    }

    public void clearSelection() {
        selectedKeys.clear();
        // Invalidated rather than changed, so the list redraws every row from the new selection.
        notifyDataSetInvalidated();
    }

    public void setSelection(Set<String> keys) {
        selectedKeys.clear();
        selectedKeys.addAll(keys);
        notifyDataSetInvalidated();
    }

    /**
     * Replaces the selection with every preselected key but does not notify, so visible rows
     * update only on the next redraw.
     */
    public final void selectDefaults() {
        getSelectedKeys().clear();
        getSelectedKeys().addAll(collectPreselected(filters));
    }

    private static List<String> collectPreselected(List<PushFilter> filters) {
        List<String> result = new ArrayList<String>();
        for (PushFilter filter : filters) {
            if (filter.isPreselected()) {
                result.add(filter.getKey());
            }
        }
        return result;
    }

    public final boolean hasChanges() {
        return changed;
    }

    public final void setChanged(boolean changed) {
        this.changed = changed;
    }

    private LayoutInflater getInflater() {
        return inflater;
    }

    private static class ViewHolder {
        TextView title;
        CheckBox checkBox;
        PushFilter filter;
    }

    private class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // With no network or with items disabled, the tap does nothing: no toggle, no flag, no
            // preference write.
            if (DeviceUtils.isNetworkAvailable(getInflater().getContext()) && enabled) {
                ViewHolder holder = (ViewHolder) v.getTag();
                PushFilter filter = holder.filter;
                // Toggle: with selection [a], tapping b gives [a, b], and tapping a then gives
                // [b].
                if (selectedKeys.contains(filter.getKey())) {
                    selectedKeys.remove(filter.getKey());
                } else {
                    selectedKeys.add(filter.getKey());
                }
                changed = true;
                notifyDataSetChanged();
                PreferenceManager.getDefaultSharedPreferences(getInflater().getContext()).edit().putBoolean("already_send", false).apply();
            }
        }
    }
}
