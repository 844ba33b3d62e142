package ru.pelraro.mailapp;

import gmail.google.mail.app.R;

/**
 * Attribute sets that the custom views read by index; each is the styleable of the same name in
 * res/values/gen_attrs.xml, whose attributes keep the order the readers expect.
 */
public final class Styles {

    private Styles() {
    }

    public static final class RoundedImageViewAttrs {
        /** frame drawable, corner radius, margin. */
        public static final int[] ATTRS = R.styleable.RoundedImageView;
        /** bubble drawable. */
        public static final int[] BUBBLE_VIEW = R.styleable.BubbleView;
        /** the framework's baseline-aligned child index. */
        public static final int[] BASELINE_CHILD = R.styleable.BaselineChild;
        /** hint, drop-down anchor, auto-complete layout, bubble layout, view id. */
        public static final int[] COMPOUND_LETTER_VIEW = R.styleable.CompoundLetterView;
        /** the framework's drop-down horizontal and vertical offsets. */
        public static final int[] listPopupWindow = R.styleable.ListPopupWindowCompat;
        /** wrap content. */
        public static final int[] mailItemTextView = R.styleable.MailItemTextView;
        /** data set key, checked data set key, reserved checked data set key, empty title, target class. */
        public static final int[] switchScreenPreferenceAttrs = R.styleable.SwitchScreenPreference;

        private RoundedImageViewAttrs() {
        }
    }
}
