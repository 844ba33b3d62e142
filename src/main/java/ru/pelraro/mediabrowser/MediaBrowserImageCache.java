/*
 * Adapts the shared ImageCache to the file manager's BitmapCache interface. Each key is turned
 * into text and wrapped in an AvatarRecord, whose key addresses the image caches. get reads the
 * memory cache, getBitmap reads the disk cache and put adds to the caches.
 */
package ru.pelraro.mediabrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import ru.pelraro.filemanager.BitmapCache;
import ru.pelraro.util.DecodeBitmapFileMemoryError;
import ru.pelraro.util.bitmapfun.upgrade.AvatarRecord;
import ru.pelraro.util.bitmapfun.upgrade.ImageCache;

public class MediaBrowserImageCache implements BitmapCache {

    private final ImageCache imageCache;
    private final Context context;

    public MediaBrowserImageCache(ImageCache imageCache, Context context) {

        this.imageCache = imageCache;
        this.context = context;
    }

    @Override
    public BitmapDrawable get(Object key) {
        AvatarRecord avatarRecord = new AvatarRecord(key.toString());
        return imageCache.getBitmapFromMemCache(avatarRecord.getKey());
    }

    @Override
    public Bitmap getBitmap(Object key) {
        AvatarRecord avatarRecord = new AvatarRecord(key.toString());
        try {
            // A HolderException raised while loading from disk is swallowed and reported as a miss
            // by returning null.
            return imageCache.getBitmapFromDiskCache(avatarRecord.getKey());
        } catch (DecodeBitmapFileMemoryError.HolderException ignored) {
        }
        return null;
    }

    @Override
    public void put(Object key, BitmapDrawable bitmapDrawable) {
        AvatarRecord avatarRecord = new AvatarRecord(key.toString());
        imageCache.addBitmapToCaches(avatarRecord, bitmapDrawable, context);
    }

    @Override
    public int size() {
        // Scales the memory cache's maxSize by 1024, so a maxSize of 4096 is reported as 4194304.
        return imageCache.getMemoryCache().maxSize() * 1024;
    }

}
