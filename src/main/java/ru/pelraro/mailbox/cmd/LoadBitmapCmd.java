/*
 * Loads an image for a url as a drawable, preferring the shared image cache and falling back to a
 * load scaled to the screen. onExecute calls loadBitmap, which returns a BitmapResult. Its
 * drawable is null when the bitmap is missing or too big for the memory cache, and its cached flag
 * tells which path produced it.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import ru.pelraro.MailApplication;
import ru.pelraro.util.DecodeBitmapFileMemoryError;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;
import ru.pelraro.util.bitmapfun.upgrade.AvatarRecord;
import ru.pelraro.util.bitmapfun.upgrade.LoadPreviewDownloader;

public class LoadBitmapCmd extends BaseCommand {

    private Context context;

    public LoadBitmapCmd(Context context, LoadBitmapParams params) {
        super(params);
        this.context = context;
    }

    protected BitmapResult loadBitmap() {
        AvatarImageLoader imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        BitmapResult bitmapResult;
        // The memory cache's maxSize times 1024 is the byte limit. For example, a maxSize of 4096
        // allows bitmaps under 4,194,304 bytes, and a bitmap of exactly that size is rejected.
        final int maxBitmapSize = imageLoader.getImageCache().getMemoryCache().maxSize() * 1024;
        AvatarRecord rec = new AvatarRecord(((LoadBitmapParams) getParams()).getUrl());
        try {
            final Bitmap cachedBitmap = imageLoader.getImageCache().getBitmap(rec.getCacheKey());
            if (cachedBitmap != null) {
                // Strictly below the limit, the hit is wrapped with application resources and
                // added back under the same key. A larger hit yields a null drawable, still marked
                // cached, and nothing is downloaded.
                if (cachedBitmap.getByteCount() < maxBitmapSize) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getApplicationContext().getResources(), cachedBitmap);
                    bitmapResult = new BitmapResult(drawable, true);
                    imageLoader.getImageCache().addBitmapToCache(rec.getCacheKey(), bitmapResult.getDrawable());
                } else {
                    bitmapResult = new BitmapResult(null, true);
                }
                return bitmapResult;
            }
        } catch (DecodeBitmapFileMemoryError.HolderException e) {
            e.printStackTrace();
        }
        // Loads at the full screen width and height through a LoadPreviewDownloader.
        BitmapDrawable drawable = imageLoader.loadBitmapDrawable(rec, context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels,
                new LoadPreviewDownloader(),
                context);
        // A null or oversized load gives a null drawable with cached set to false.
        if (drawable != null && drawable.getBitmap().getByteCount() < maxBitmapSize) {
            bitmapResult = new BitmapResult(drawable, false);
        } else {
            bitmapResult = new BitmapResult(null, false);
        }
        return bitmapResult;
    }

    @Override
    protected Object onExecute() {
        return loadBitmap();
    }

    public static class LoadBitmapParams {
        private final String url;

        public LoadBitmapParams(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LoadBitmapParams)) return false;

            LoadBitmapParams that = (LoadBitmapParams) o;

            return !(url != null ? !url.equals(that.url) : that.url != null);
        }

        @Override
        public int hashCode() {
            return url != null ? url.hashCode() : 0;
        }

    }

    public static class BitmapResult {
        private BitmapDrawable drawable;
        private boolean cached;

        public BitmapResult(BitmapDrawable drawable, boolean cached) {
            this.drawable = drawable;
            this.cached = cached;
        }

        public BitmapDrawable getDrawable() {
            return drawable;
        }

        public boolean isCached() {
            return cached;
        }

    }

}
