package ru.pelraro.filemanager.models;

/**
 * Wraps a drawable resource id as a type icon.
 */
public class IconResource implements MediaTypeResolver.TypeIcon {

    private int resId;
    public IconResource(int resId) {
        super();
        this.resId = resId;
    }
    
    public int getResId() {
        return resId;
    }

    @Override
    public int getRes() {
        return resId;
    }

    /**
     * The file browser's icons carry no info text, so they have no background for it.
     */
    @Override
    public int getTextInfoBackground() {
        return 0;
    }
}
