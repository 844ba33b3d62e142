package ru.pelraro.ui.attachmentsgallery;

import ru.pelraro.util.immerse.ImmerseEffect;

/**
 * A page of the attachments gallery as its activity sees it: when the page becomes the current
 * one, the activity asks it how the screen hides its bars (full immersive for an image, only the
 * toolbar in multi-window, nothing for a file card) and attaches that effect.
 */
public interface AttachGalleryCallbacks {

    /**
     * A new effect each call; the activity attaches the one it asked for and keeps it while the
     * page stays current.
     */
    ImmerseEffect getImmerseEffect();
}
