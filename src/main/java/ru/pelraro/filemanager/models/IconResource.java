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
}
