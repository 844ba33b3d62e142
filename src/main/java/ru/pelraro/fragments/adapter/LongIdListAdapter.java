/*
 * FolderMoveListAdapter over folder ids that ignores dialogMode and makes notifyListener a no-op,
 * so that method never calls the change listener.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import java.util.List;

public class LongIdListAdapter extends FolderMoveListAdapter {

    public LongIdListAdapter(Context context, List<Long> folders, String dialogMode, MailFoldersAdapter2.FolderChangeListener listener) {
        super(context, folders, listener);
    }
    @Override
    public void notifyListener() {
    }
}
