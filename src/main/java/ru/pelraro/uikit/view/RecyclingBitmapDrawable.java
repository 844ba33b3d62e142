/*
 * Bitmap drawable that counts how many displays and caches hold it, so callers can ask whether its
 * bitmap may be reused. setIsDisplayed and setIsCached move the counters up or down under the
 * instance lock, and canBeReused reads them under the same lock.
 */
package ru.pelraro.uikit.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "RecyclingBitmapDrawable")
public class RecyclingBitmapDrawable extends BitmapDrawable implements Recyclable {
    private static final Log LOG = Log.getLog(RecyclingBitmapDrawable.class);
    private int cacheCount = 0;
    private int displayCount = 0;
    /**
     * Set on the first setIsDisplayed(true) and never cleared, so it records whether the drawable
     * has ever been shown.
     */
    private boolean displayed;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    @Override
    public void setIsDisplayed(boolean isDisplayed) {
        synchronized (this) {
            if (isDisplayed) {
                displayCount++;
                displayed = true;
            } else {
                // Each false call lowers the count by one with no floor at zero; canBeReused only
                // tests for a count above zero.
                displayCount--;
            }

        }
    }

    @Override
    public void setIsCached(boolean isCached) {
        synchronized (this) {
            if (isCached) {
                cacheCount++;
            } else {
                cacheCount--;
            }
        }
    }

    @Override
    public boolean canBeReused() {
        synchronized (this) {
            // Do not reuse if the bitmap is being displayed or cached
            if (cacheCount > 0 || displayCount > 0 || !displayed
                    || !hasValidBitmap()) {
                // A drawable that was never displayed is refused as well, as is one whose bitmap
                // is null or recycled.
                return false;
            }

            LOG.d("Bitmap can be reused"+toString());
            return true;
        }
    }

    private synchronized boolean hasValidBitmap() {
        Bitmap bitmap =  getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }

}
