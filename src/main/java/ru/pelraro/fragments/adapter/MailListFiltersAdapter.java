package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import gmail.google.mail.app.R;
import ru.pelraro.fragments.mailbox.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * The filters of a mail list (all, unread, flagged, with attachments) for the toolbar spinner: it
 * keeps the chosen filter, and shows the folder's name with the chosen filter's icon.
 */
public class MailListFiltersAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private MailBoxFolder mFolder;
    private int mCurrentFilterIndex;

    public MailListFiltersAdapter(Context context, MailBoxFolder folder) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mFolder = folder;
    }

    public MailBoxFolder getFolder() {
        return mFolder;
    }

    public void setFolder(MailBoxFolder folder) {
        mFolder = folder;
        notifyDataSetChanged();
    }

    public Filter getFilter(int position) {
        return Filter.values()[position];
    }

    public Filter getCurrentFilter() {
        return getFilter(mCurrentFilterIndex);
    }

    public int getCurrentFilterIndex() {
        return mCurrentFilterIndex;
    }

    /**
     * Chooses the filter at the given position; a position out of range chooses the first.
     */
    public void setCurrentFilter(int position) {
        mCurrentFilterIndex = position >= 0 && position < getCount() ? position : 0;
        notifyDataSetChanged();
    }

    public int getDropDownWidth() {
        return mContext.getResources().getDimensionPixelSize(R.dimen.filter_spinner_drop_down_width);
    }

    @Override
    public int getCount() {
        return Filter.values().length;
    }

    @Override
    public Filter getItem(int position) {
        return getFilter(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCurrentFilter().getView(mContext, mInflater, parent, mFolder);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getFilter(position).getDropDownView(mInflater, position == mCurrentFilterIndex, convertView, parent);
    }
}
