package ru.filemanager.res;

import ru.filemanager.R;

/**
 * Layouts of the file browser.
 */
public final class Layouts {
    public static final int directory_browser_fragment = R.layout.directory_browser_fragment;

    private Layouts() {
    }
}
