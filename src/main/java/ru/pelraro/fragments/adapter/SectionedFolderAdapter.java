/*
 * Builds a sectioned folder list from the given sections, added in argument order, and renders
 * each section header from one layout showing its title. FolderSectionItem is the row model,
 * holding an action to run, icons and a title.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gmail.google.mail.app.R;

public class SectionedFolderAdapter extends SectionedAdapter {

    public SectionedFolderAdapter(Context context, AdapterSection... sections) {
        super(context);
        for (AdapterSection section : sections) {
            addAdapter(section);
        }
    }

    @Override
    protected View createHeaderView(String title, int position, View convertView, ViewGroup parent) {
        // Header views are recycled when convertView is given, and inflating with the parent and
        // false applies the parent's layout params without attaching.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.folder_list_section_item, parent, false);
        }

        ((TextView) convertView.findViewById(R.id.text)).setText(title);
        return convertView;
    }

    public static class FolderSectionItem {
        public final Runnable action;
        final int iconRes;
        final String title;
        final int trailingIconRes;

        public FolderSectionItem(Runnable action, int iconRes, String title) {
            // A trailing icon of 0 means none.
            this(action, iconRes, title, 0);
        }

        public FolderSectionItem(Runnable action, int iconRes, String title, int trailingIconRes) {
            this.action = action;
            this.iconRes = iconRes;
            this.title = title;
            this.trailingIconRes = trailingIconRes;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            // Returns the title, so anything that prints the item shows its title.
            return title;
        }
    }
}
