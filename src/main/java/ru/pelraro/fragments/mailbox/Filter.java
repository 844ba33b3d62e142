/*
 * Lists the filter choices of the mail list spinner. Each constant bundles an icon, a title, an
 * optional empty-list text, a binder that renders the spinner header and drop-down row, and an
 * optional factory that turns a folder into a MailboxSearch. ALL shows only the folder name with
 * its unread count, and it has neither empty text nor a search factory, so the getters for those
 * throw. The other constants show the folder name with the filter title as a subtitle.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.io.Serializable;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.uikit.view.HighlightedTextView;

public enum Filter {

    /**
     * Uses the short constructor, so the empty text is 0 and the search factory is null.
     */
    ALL(R.drawable.ic_filter_spinner_all, R.string.filter_all, new AllFilterBinder()),
    UNREAD(R.drawable.ic_filter_spinner_unread, R.string.filter_unread, R.string.filter_no_messages_unread, new FilterBinder(), new UnreadSearchFactory()),
    FLAG(R.drawable.ic_filter_spinner_flag, R.string.filter_flagged, R.string.filter_no_messages_flagged, new FilterBinder(), new FlagSearchFactory()),
    /**
     * Paired with AllSearchFactory, which despite its name restricts the search to messages with
     * attachments.
     */
    WITH_ATTACHMENTS(R.drawable.ic_filter_spinner_attach, R.string.filter_with_attachments, R.string.filter_no_messages_with_attachments, new FilterBinder(), new AllSearchFactory());

    @DrawableRes
    private final int mIconResId;

    @StringRes
    private final int mTitleResId;

    /**
     * Zero when not supplied; getEmptyTextResId treats any value of zero or less as missing.
     */
    @StringRes
    private final int mEmptyTextResId;

    private final FilterBinder mFilterBinder;

    /**
     * Null for ALL; getSearchFactory throws instead of returning null.
     */
    private final SearchFactory mSearchFactory;

    /**
     * Supplies 0 for the empty text and null for the search factory, which makes both getters
     * throw for constants built this way.
     */
    Filter(@DrawableRes int iconResId, @StringRes int titleResId, FilterBinder filterBinder) {
        this(iconResId, titleResId, 0, filterBinder, null);
    }

    Filter(@DrawableRes int iconResId, @StringRes int titleResId, @StringRes int emptyTextResId,
           FilterBinder filterBinder, SearchFactory searchFactory) {
        mIconResId = iconResId;
        mTitleResId = titleResId;
        mEmptyTextResId = emptyTextResId;
        mFilterBinder = filterBinder;
        mSearchFactory = searchFactory;
    }

    public View getView(Context context, LayoutInflater inflater, ViewGroup parent, MailBoxFolder folder) {
        return mFilterBinder.getView(context, inflater, this, parent, folder);
    }

    public View getDropDownView(LayoutInflater inflater, boolean isSelected, View convertView, ViewGroup parent) {
        return mFilterBinder.createDropDownView(inflater, this, isSelected, convertView, parent);
    }

    /**
     * Throws UnsupportedOperationException for ALL, so callers must handle that constant
     * separately.
     */
    public SearchFactory getSearchFactory() {
        if (mSearchFactory == null) {
            throw new UnsupportedOperationException("use another constructor with SearchFactory param");
        }
        return mSearchFactory;
    }

    /**
     * Throws UnsupportedOperationException for ALL, whose empty text is 0.
     */
    public int getEmptyTextResId() {
        if (mEmptyTextResId <= 0) {
            throw new UnsupportedOperationException("use another constructor with EmptyTextResId param");
        }
        return mEmptyTextResId;
    }

    private int getTitleResId() {
        return mTitleResId;
    }

    public int getIconResId() {
        return mIconResId;
    }

    private static class FilterBinder implements Serializable {

        /**
         * Header for filters other than ALL: the folder name on top, with the filter title in the
         * second text view.
         */
        protected View getView(Context context, LayoutInflater inflater, Filter filter, ViewGroup parent, MailBoxFolder folder) {
            View rootView = inflater.inflate(R.layout.mail_list_filter_spinner_with_subtitle, parent, false);
            ((TextView) rootView.findViewById(R.id.folder_name)).setText(folder.getName(context));
            ((TextView) rootView.findViewById(R.id.filter_name)).setText(filter.getTitleResId());
            return rootView;
        }

        /**
         * Inflates a row only when convertView is null and otherwise reuses it. The selected flag
         * drives both the icon's selected state and the text highlight.
         */
        private View createDropDownView(LayoutInflater inflater, Filter filter, boolean isSelected, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mail_list_filter_spinner_item, parent, false);
            }
            ImageView filterIcon = (ImageView) convertView.findViewById(R.id.filter_icon);
            filterIcon.setImageResource(filter.getIconResId());
            filterIcon.setSelected(isSelected);

            HighlightedTextView filterText = (HighlightedTextView) convertView.findViewById(R.id.filter_name);
            filterText.setText(filter.getTitleResId());
            filterText.setHighlighted(isSelected);
            return convertView;
        }
    }

    private static class AllFilterBinder extends FilterBinder {

        @Override
        protected View getView(Context context, LayoutInflater inflater, Filter filter, ViewGroup parent, MailBoxFolder folder) {
            View rootView = inflater.inflate(R.layout.mail_list_filter_spinner, parent, false);
            ((TextView) rootView.findViewById(R.id.folder_name)).setText(getFolderTitle(context, folder));
            return rootView;
        }

        /**
         * Adds the unread counter only when it is positive. For example, a count of 3 formats the
         * name and 3 through folder_title_with_counter, while a count of 0 gives the bare folder
         * name.
         */
        private String getFolderTitle(Context context, MailBoxFolder folder) {
            int count = folder.getUnreadMessagesCount();
            return count > 0 ? context.getString(R.string.folder_title_with_counter, folder.getName(context), count) :
                    folder.getName(context);
        }
    }

    private static class UnreadSearchFactory implements SearchFactory {
        @Override
        public MailboxSearch createSearch(MailBoxFolder folder) {
            return new MailboxSearch.Builder().setFolder(folder).setUnread(true).build();
        }
    }

    private static class FlagSearchFactory implements SearchFactory {
        @Override
        public MailboxSearch createSearch(MailBoxFolder folder) {
            return new MailboxSearch.Builder().setFolder(folder).setFlagged(true).build();
        }
    }

    private static class AllSearchFactory implements SearchFactory {
        @Override
        public MailboxSearch createSearch(MailBoxFolder folder) {
            return new MailboxSearch.Builder().setFolder(folder).setWithAttachments().build();
        }
    }

    /**
     * Each implementation in this enum sets the folder and one criterion: unread, flagged or with
     * attachments.
     */
    public interface SearchFactory extends Serializable {
        MailboxSearch createSearch(MailBoxFolder folder);
    }

}
