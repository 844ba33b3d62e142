package ru.filemanager.res;

import ru.filemanager.R;

/**
 * The gallery theme's attributes: primary and secondary colour and drawable, and the spacing.
 */
public final class Styleables {
    public static final int[] GalleryTheme = R.styleable.GalleryTheme;
    public static final int GalleryTheme_primaryColor = R.styleable.GalleryTheme_primaryColor;
    public static final int GalleryTheme_primaryDrawable = R.styleable.GalleryTheme_primaryDrawable;
    public static final int GalleryTheme_secondaryColor = R.styleable.GalleryTheme_secondaryColor;
    public static final int GalleryTheme_secondaryDrawable = R.styleable.GalleryTheme_secondaryDrawable;
    public static final int GalleryTheme_spacing = R.styleable.GalleryTheme_spacing;

    private Styleables() {
    }
}
