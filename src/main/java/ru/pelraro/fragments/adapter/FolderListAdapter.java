/*
 * Backs a list view with a fixed list of folder section items, each row showing a leading icon, a
 * title and an optional trailing icon. Rows are inflated from one layout and recycled through
 * convertView, and every bind looks the entry up again by position.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.List;

public class FolderListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context context;
    private List<SectionedFolderAdapter.FolderSectionItem> entries;

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    public FolderListAdapter(Context context, List<SectionedFolderAdapter.FolderSectionItem> entries) {
        this.context = context;
        this.entries = entries;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with no parent, so the layout params of the row root are not applied.
            convertView = inflater.inflate(R.layout.folder_list_item, null);
        }
        ((ImageView) convertView.findViewById(R.id.left_icon)).setImageResource(getEntry(position).iconRes);
        int trailingIconRes = getEntry(position).trailingIconRes;
        TextView text = (TextView) convertView.findViewById(R.id.text);
        text.setText(getEntry(position).title);
        // A trailing resource of 0 clears the right-hand drawable, which matters when a recycled
        // row had one.
        text.setCompoundDrawablesWithIntrinsicBounds(0, 0, trailingIconRes, 0);
        return convertView;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    public SectionedFolderAdapter.FolderSectionItem getEntry(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
}
