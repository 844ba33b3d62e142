/*
 * Bundles a background drawable, an icon resource and a text-info background resource for one file
 * type, serving the last two through the TypeIcon interface.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.filemanager.models.MediaTypeResolver.TypeIcon;

public class FileType implements TypeIcon {

    private final int mBackgroundDrawableId;

    private final int mIconResId;

    private final int mTextInfoBackground;

    public FileType(int backgroundDrawableId, int iconResId, int textInfoBackground) {
        mBackgroundDrawableId = backgroundDrawableId;
        mIconResId = iconResId;
        mTextInfoBackground = textInfoBackground;
    }

    /**
     * Not part of TypeIcon, so only callers holding a FileType can read the background drawable.
     */
    public int getBackground() {
        return mBackgroundDrawableId;
    }

    @Override
    public int getTextInfoBackground() {
        return mTextInfoBackground;
    }

    @Override
    public int getRes() {
        return mIconResId;
    }
}
