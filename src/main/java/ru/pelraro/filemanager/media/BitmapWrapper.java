/*
 * Holds a decoded bitmap with its orientation: degrees from MediaStore for images, 0 for videos.
 * The no-argument form holds null and 0.
 */
package ru.pelraro.filemanager.media;

import android.graphics.Bitmap;

public class BitmapWrapper {
    
    final Bitmap bitmap;
    final int orientation;
    
    public BitmapWrapper(Bitmap bitmap, int orientation) {
        super();
        this.bitmap = bitmap;
        this.orientation = orientation;
    }
    
    public BitmapWrapper() {
        bitmap = null;
        orientation = 0;
    }
    
    public Bitmap getBitmap() {
        return bitmap;
    }
    
    public int getOrientation() {
        return orientation;
    }
}
