package ru.pelraro.fragments.mailbox;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the mail list and the attachment gallery: items fade in, out and move as by
 * default, but a changed item is redrawn in place instead of cross-fading, so marking a mail read
 * or selected does not flicker.
 */
public class GalleryItemAnimator extends DefaultItemAnimator {

    public GalleryItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
