/*
 * Provides a list with exactly one row, inflated from contacts_permission_list_item and not bound
 * to the query.
 */
package ru.pelraro.mailbox.addressbook;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import gmail.google.mail.app.R;

public class PermissionListAdapter extends BaseAdapter {

    private String query;

    public PermissionListAdapter(String query) {
        super();
        this.query = query;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int i) {
        // Builds a new PermissionItem from the current query on each call, so setQuery changes
        // what later calls return.
        return new PermissionItem(query);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View res = convertView;
        if(convertView == null) {
            res = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contacts_permission_list_item, viewGroup, false);
        }
        return res;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
