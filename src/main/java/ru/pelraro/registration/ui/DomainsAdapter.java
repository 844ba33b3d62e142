package ru.pelraro.registration.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * The domains a new mailbox may take ("@domain" entries); the row of the selected domain is shown
 * selected in the drop-down list.
 */
public class DomainsAdapter extends ArrayAdapter<String> {

    private int mSelectedItemPosition;

    public DomainsAdapter(Context context, int resource, int textViewResourceId, String[] domains) {
        super(context, resource, textViewResourceId, domains);
    }

    public void setSelectedItemPosition(int position) {
        mSelectedItemPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        view.setSelected(position == mSelectedItemPosition);
        view.setActivated(position == mSelectedItemPosition);
        return view;
    }
}
