/*
 * List adapter for the filter settings screen. Each row shows a filter's sender conditions and its
 * action, and its info area and edit and delete buttons carry the Filter as their tag so the click
 * listeners can find it. Listeners must be set before rows are first created, because they are
 * attached only when a row view is inflated.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;

public class FilterSettingsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<Filter> filters = new ArrayList<Filter>();
    private View.OnClickListener editListener;
    private View.OnClickListener deleteListener;
    private final Context context;
    private View.OnClickListener itemClickListener;

    public FilterSettingsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Sorts the caller's list in place with Filter.UserComparator and keeps a reference to it
     * rather than a copy.
     */
    public void setFilters(List<Filter> filters) {
        this.filters = filters;
        Collections.sort(filters, new Filter.UserComparator());
        notifyDataSetChanged();
    }

    public void setDeleteListener(View.OnClickListener listener) {
        this.deleteListener = listener;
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
    public long getItemId(int position) {
        return position;
    }

    public void setEditListener(View.OnClickListener editListener) {
        this.editListener = editListener;
    }

    public void setItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated without a parent, then given its holder and click listener once; recycled rows
        // keep the listeners set when they were created.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.filters_settings_list_item, null);
            convertView.setTag(createViewHolder(convertView));
            convertView.setOnClickListener(itemClickListener);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        viewHolder.filterText.setText(getFromSummary(position));

        StringBuilder sb = new StringBuilder();

        // The action line is the move-to label, a space and the destination folder name, plus a
        // comma and the mark-as-read label when isRead() is true.
        sb.append(context.getString(R.string.move_to));
        sb.append(" ");
        sb.append(filters.get(position).getDestFolderName(parent.getContext()));

        if (filters.get(position).isRead()) {
            sb.append(", ");
            sb.append(context.getString(R.string.mark_as_read));
        }
        viewHolder.actionText.setText(sb.toString());

        Filter filter = filters.get(position);
        // Tags are reset on every bind, so a recycled row's listeners receive the filter it now
        // shows.
        convertView.findViewById(R.id.filter_info).setTag(filter);
        viewHolder.editButton.setTag(filter);
        viewHolder.deleteButton.setTag(filter);
        return convertView;
    }

    /**
     * Shows the first sender condition plus a count of the others. For three conditions whose
     * first value is a@b, it gives "a@b, +2 " followed by the filters_mass_from string; with no
     * conditions it gives an empty string.
     */
    private String getFromSummary(int position) {
        String fromText;
        Iterator<FilterCondition> iterator = filters.get(position).getFrom().iterator();
        if (iterator.hasNext()) {
            FilterCondition condition = iterator.next();
            if (filters.get(position).getFrom().size() == 1) {
                fromText = condition.getValue();
            } else {
                fromText = condition.getValue() + ", +" + (filters.get(position).getFrom().size() - 1) + " " + context.getString(R.string.filters_mass_from);
            }
        } else {
            fromText = "";
        }
        return fromText;
    }

    /**
     * The edit and delete listeners in effect at this moment are fixed on the new row.
     */
    private ViewHolder createViewHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.filterText = (TextView) convertView.findViewById(R.id.filter);
        holder.actionText = (TextView) convertView.findViewById(R.id.action);
        holder.editButton = convertView.findViewById(R.id.edit);
        holder.editButton.setOnClickListener(editListener);
        holder.deleteButton = convertView.findViewById(R.id.delete);
        holder.deleteButton.setOnClickListener(deleteListener);
        return holder;
    }

    private static class ViewHolder {
        TextView filterText;
        TextView actionText;
        View editButton;
        View deleteButton;
    }
}
