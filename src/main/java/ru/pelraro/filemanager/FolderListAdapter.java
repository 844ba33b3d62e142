/*
 * Supplies spinner rows for a list of folder names. getView builds the closed spinner's label with
 * a folder icon, and getDropDownView builds indented dropdown rows with the last entry
 * highlighted. Both reuse convertView through a holder object stored as its tag, and both read
 * from the same list instance given to ArrayAdapter.
 */
package ru.pelraro.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

import ru.filemanager.R;
import ru.pelraro.uikit.view.HighlightedTextView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "FolderListAdapter")
public class FolderListAdapter extends ArrayAdapter<String> implements SpinnerAdapter {
    private static final Log log = Log.getLog(FolderListAdapter.class);
    private final List<String> items;
    private final int itemLayout;
    private final int dropDownLayout;

    public FolderListAdapter(Context context,
                             int resource,
                             List<String> objects,
                             int dropDownResource) {
        super(context, resource, objects);
        // The same list instance is passed to ArrayAdapter, so items and the adapter's own data
        // are one list.
        this.items = objects;
        itemLayout = resource;
        dropDownLayout = dropDownResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ListItemHolder holder;
        // The icon is the same for every row, so it is set once when the row is inflated and not
        // again on reuse.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(itemLayout, null);
            holder = new ListItemHolder();
            holder.iconView = (ImageView) view.findViewById(R.id.spinner_icon);
            if (holder.iconView != null){
                Drawable v = VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_folder, null);
                holder.iconView.setImageDrawable(v);
            }
            holder.labelView = (TextView) view.findViewById(R.id.spinner_label);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ListItemHolder) convertView.getTag();
        }
        String item = items.get(position);
        // A null entry leaves the label as it was, which on a reused row is the previous item's
        // text.
        if (item != null) {
            holder.labelView.setText(item);
        }
        return view;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        DropDownItemHolder holder;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(dropDownLayout, parent, false);
            holder = new DropDownItemHolder();
            // As in getView, the folder drawable is set only at inflation, and only if the layout
            // has an indicator view.
            holder.indicatorView = (ImageView) view.findViewById(R.id.dropdown_indicator);
            if (holder.indicatorView != null){
                Drawable v = VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_folder, null);
                holder.indicatorView.setImageDrawable(v);
            }
            holder.labelView = (HighlightedTextView) view.findViewById(R.id.dropdown_label);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (DropDownItemHolder) convertView.getTag();
        }
        bindDropDownItem(holder, position);
        // Left padding grows with position, e.g. a padding of 8 px gives 8 px on the first row and
        // 24 px on the third, so later entries step to the right.
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.dropdown_item_padding);
        view.setPadding(padding * (position + 1), padding, padding, padding);
        return view;
    }

    private void bindDropDownItem(final DropDownItemHolder holder, int position) {
        String item = items.get(position);
        if (item != null) {
            // Only the last entry is highlighted, with its indicator selected and the selected
            // text color. The other entries get the plain color, which is set on every bind
            // because rows are reused.
            boolean isLastItem = position == items.size() - 1;
            holder.labelView.setText(item);
            holder.labelView.setHighlighted(isLastItem);
            holder.indicatorView.setSelected(isLastItem);
            if (isLastItem) {
                holder.labelView.setTextColor(
                        getContext().getResources().getColor(R.color.dropdown_selected_text));
            } else {
                holder.labelView.setTextColor(
                        getContext().getResources().getColor(R.color.dropdown_text));
            }
        }

    }

    private static class ListItemHolder {
        TextView labelView;
        ImageView iconView;
    }

    private static class DropDownItemHolder {
        HighlightedTextView labelView;
        ImageView indicatorView;
    }
}
