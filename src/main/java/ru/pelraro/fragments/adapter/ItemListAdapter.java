/*
 * Lists dialog action items in the order of the list it was given, each row showing the item's
 * text and an optional icon. The list is held by reference, so changes to it appear after
 * notifyDataSetChanged, and item ids are simply positions.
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

import ru.pelraro.ctrl.dialogs.ScaleAttachDialog;

public class ItemListAdapter<T extends ScaleAttachDialog.DialogActionItem> extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<T> items;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public ItemListAdapter(Context context, List<T> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    public T getItemAt(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.add_attach_action, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.add_attach_action);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.add_attach_icon);
        T item = items.get(position);
        // The item builds its text from a context, here the inflater's.
        textView.setText(item.toString(getInflater().getContext()));
        // An icon id of zero or below hides the icon, and GONE frees its space so the text moves
        // over.
        if (item.getIconResId() > 0) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(item.getIconResId());
        } else {
            imageView.setVisibility(View.GONE);
        }
        if (item.getTag(getInflater().getContext()) != null) {
            // The tag is only overwritten when the item supplies one, so a recycled row can keep
            // the previous item's tag.
            convertView.setTag(item.getTag(getInflater().getContext()));
        }
        return convertView;
    }
}
