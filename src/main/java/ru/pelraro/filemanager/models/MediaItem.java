/*
 * Pairs a media row's MediaObjectInfo with its decoded thumbnail. Bitmap and orientation are read
 * through the BitmapWrapper, which must be non-null.
 */
package ru.pelraro.filemanager.models;

import android.graphics.Bitmap;

import ru.pelraro.filemanager.media.BitmapWrapper;

public class MediaItem {
    
    private final MediaObjectInfo info;
    private final BitmapWrapper wrapper;
    
    public MediaItem(MediaObjectInfo info, BitmapWrapper wrapper) {
        super();
        this.info = info;
        this.wrapper = wrapper;
    }
    
    public Bitmap getBitmap() {
        return wrapper.getBitmap();
    }
    
    public int getOrientation() {
        return wrapper.getOrientation();
    }
    
    public MediaObjectInfo getInfo() {
        return info;
    }
}
