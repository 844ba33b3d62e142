package ru.filemanager.res;

import ru.filemanager.R;

/**
 * View ids of the file browser's layouts.
 */
public final class Ids {
    public static final int empty_view = R.id.empty_view;
    public static final int recycler_view = R.id.recycler_view;

    private Ids() {
    }
}
