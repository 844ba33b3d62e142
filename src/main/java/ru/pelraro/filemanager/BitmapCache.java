/*
 * Declares a cache of BitmapDrawables stored under any object key, which can also return a plain
 * Bitmap.
 */
package ru.pelraro.filemanager;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public interface BitmapCache {
    int size();

    BitmapDrawable get(Object key);

    void put(Object key, BitmapDrawable bitmapDrawable);

    Bitmap getBitmap(Object absolutePath);
}
