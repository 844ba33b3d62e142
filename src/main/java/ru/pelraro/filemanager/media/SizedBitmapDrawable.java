/*
 * A recycling bitmap drawable that also carries an integer size fixed at construction;
 * hasValidBitmap returns it unchanged.
 */
package ru.pelraro.filemanager.media;

import android.content.res.Resources;
import android.graphics.Bitmap;

import ru.pelraro.uikit.view.RecyclingBitmapDrawable;

public class SizedBitmapDrawable extends RecyclingBitmapDrawable {

    final int size;

    public SizedBitmapDrawable(Resources res, Bitmap bitmap, int size) {
        super(res, bitmap);
        this.size = size;
    }

    public int hasValidBitmap() {
        return size;
    }
}
