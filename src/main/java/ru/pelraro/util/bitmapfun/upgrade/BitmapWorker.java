package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import gmail.google.mail.app.R;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.pelraro.filemanager.media.SizedBitmapDrawable;
import ru.pelraro.util.DecodeBitmapFileMemoryError;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads images off the main thread into image targets, through a memory and a disk cache
 * ({@link ImageCache}). A load first looks in memory, then on disk, then asks the subclass to fetch
 * and decode the image ({@link #processBitmap}); the result is kept in both caches. While a load
 * runs, the view shows an {@link AsyncDrawable} bound to it, so that a view reused for another
 * image cancels the load it no longer needs.
 */
@LogConfig(logLevel = Level.D, logTag = "BitmapWorker")
public abstract class BitmapWorker {
    private static final Log LOG = Log.getLog(BitmapWorker.class);
    private static final String CACHE_DIR = "images";
    private static final float MEMORY_CACHE_PERCENT = 0.15f;

    protected Resources resources;
    protected Bitmap loadingBitmap;
    private ImageCache mImageCache;
    private Context mContext;

    protected BitmapWorker(Context context) {
        mContext = context.getApplicationContext();
        resources = context.getResources();
        setPlaceholderImage(R.drawable.avatar);
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(context, CACHE_DIR);
        params.setMemCacheSizePercent(MEMORY_CACHE_PERCENT);
        setCacheParams(params);
    }

    /**
     * Opens the caches with the given parameters, in place of the ones open before.
     */
    public void setCacheParams(ImageCache.ImageCacheParams params) {
        if (mImageCache != null) {
            mImageCache.clearMemoryCache();
            mImageCache.closeDiskCache();
        }
        mImageCache = new ImageCache(params);
        reload();
    }

    /**
     * Sets the picture shown while an image loads.
     */
    public void setPlaceholderImage(int resourceId) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
        loadingBitmap = bitmap != null ? bitmap : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Fetches and decodes the image of the record at about the given size.
     *
     * @return the bitmap, or null when it could not be had
     */
    protected abstract Bitmap processBitmap(AvatarRecord record, int loadWidth, int loadHeight, Context context,
                                            ImageDownloader downloader);

    /**
     * Loads the image of the record into the target, asynchronously unless it is in memory.
     */
    public void loadBitmap(AvatarRecord record, AvatarImageTarget target, int width, int height,
                           ImageDownloader downloader, Context context) {
        BitmapDrawable cached = mImageCache.getBitmapFromMemCache(record.getKey());
        if (cached != null && cached.getBitmap() != null) {
            target.onFileLoaded(new SizedBitmapDrawable(resources, cached.getBitmap(), 0));
            return;
        }
        ImageView view = target.getImageView();
        if (view != null && !cancelPotentialWork(record, view)) {
            return;
        }
        BitmapWorkerTask task = new BitmapWorkerTask(record, target, width, height, downloader, context);
        Bitmap placeholder = target.getLoadingBitmap() != null ? target.getLoadingBitmap() : loadingBitmap;
        target.onFileLoaded(new AsyncDrawable(resources, placeholder, task));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the image of the record on the calling thread, which must not be the main one.
     *
     * @return the image, or null when it could not be had
     */
    public BitmapDrawable getBitmapDrawable(AvatarRecord record, int width, int height, ImageDownloader downloader,
                                            Context context) {
        BitmapDrawable cached = mImageCache.getBitmapFromMemCache(record.getKey());
        if (cached != null && cached.getBitmap() != null) {
            return cached;
        }
        return loadBlocking(record, width, height, downloader, context);
    }

    public BitmapDrawable loadBitmapDrawable(AvatarRecord record, int width, int height, ImageDownloader downloader,
                                             Context context) {
        return getBitmapDrawable(record, width, height, downloader, context);
    }

    private BitmapDrawable loadBlocking(AvatarRecord record, int width, int height, ImageDownloader downloader,
                                        Context context) {
        Bitmap bitmap;
        boolean fromDisk = true;
        try {
            bitmap = mImageCache.getBitmapFromDiskCache(record.getKey());
        } catch (DecodeBitmapFileMemoryError.HolderException e) {
            throw e.getBuilder().build(context);
        }
        if (bitmap == null) {
            fromDisk = false;
            bitmap = processBitmap(record, width, height, context, downloader);
        }
        if (bitmap == null) {
            return null;
        }
        SizedBitmapDrawable drawable = new SizedBitmapDrawable(resources, bitmap, 0);
        if (fromDisk) {
            mImageCache.addBitmapToCache(record.getKey(), drawable);
        } else {
            mImageCache.addBitmapToCaches(record, drawable, context);
        }
        return drawable;
    }

    /**
     * Cancels the load bound to the view when it is for another record.
     *
     * @return whether a new load must start; false when the same record is already loading
     */
    static boolean cancelPotentialWork(AvatarRecord record, ImageView view) {
        BitmapWorkerTask task = getBitmapWorkerTask(view);
        if (task != null) {
            if (task.mRecord.equals(record)) {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }

    static BitmapWorkerTask getBitmapWorkerTask(ImageView view) {
        Drawable drawable = view == null ? null : view.getDrawable();
        if (drawable instanceof BitmapWorkerTaskProvider) {
            return ((BitmapWorkerTaskProvider) drawable).getBitmapWorkerTask();
        }
        return null;
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    public ImageCache getCache() {
        return mImageCache;
    }

    public ImageCache getCacheManager() {
        return mImageCache;
    }

    /**
     * Sets the context used by the cache's maintenance (the disk cache migrations).
     */
    public void attachContext(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Opens the disk cache again, on a worker thread.
     */
    public void reload() {
        final ImageCache cache = mImageCache;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                cache.initDiskCache();
            }
        });
    }

    /**
     * Empties both caches.
     */
    public void resetCache() {
        mImageCache.close2();
    }

    public void removeFromCache(List<AvatarRecord> records) {
        for (AvatarRecord record : records) {
            mImageCache.removeFromCaches(record);
        }
    }

    public void flushCache() {
        mImageCache.flushDiskCache();
    }

    /**
     * Moves the images stored under old ids to their new ids: in memory, and on disk when the disk
     * cache holds them.
     */
    public void addImageIds(List<ImageIdPair<String>> imageIds) {
        LruCache<Object, BitmapDrawable> memory = mImageCache.getMemoryCache();
        for (ImageIdPair<String> pair : imageIds) {
            if (memory != null) {
                BitmapDrawable drawable = memory.remove(pair.getFirst());
                if (drawable != null) {
                    memory.put(pair.getSecond(), drawable);
                }
            }
            mImageCache.renameDiskEntry(pair.getFirst(), pair.getSecond());
        }
        LOG.d(imageIds.size() + " image ids moved; context " + mContext);
    }

    /**
     * The drawable a view shows while its image loads: the loading bitmap, bound to the load.
     */
    public static class AsyncDrawable extends BitmapDrawable implements BitmapWorkerTaskProvider {
        private final WeakReference<BitmapWorkerTask> mTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
            super(res, bitmap);
            mTaskReference = new WeakReference<>(task);
        }

        @Override
        public BitmapWorkerTask getBitmapWorkerTask() {
            return mTaskReference.get();
        }
    }

    /**
     * One asynchronous load into a target.
     */
    public class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
        private final AvatarRecord mRecord;
        private final AvatarImageTarget mTarget;
        private final int mWidth;
        private final int mHeight;
        private final ImageDownloader mDownloader;
        private final Context mTaskContext;

        BitmapWorkerTask(AvatarRecord record, AvatarImageTarget target, int width, int height,
                         ImageDownloader downloader, Context context) {
            mRecord = record;
            mTarget = target;
            mWidth = width;
            mHeight = height;
            mDownloader = downloader;
            mTaskContext = context.getApplicationContext();
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }
            return loadBlocking(mRecord, mWidth, mHeight, mDownloader, mTaskContext);
        }

        @Override
        protected void onPostExecute(BitmapDrawable result) {
            if (isCancelled() || !isAttachedToTarget()) {
                return;
            }
            if (result != null && result.getBitmap() != null) {
                mTarget.onFileLoaded(new SizedBitmapDrawable(resources, result.getBitmap(), 0));
            } else {
                // A failed load keeps the placeholder: the target's resource when it has one (a
                // result without a bitmap shows it), else the loading bitmap.
                Bitmap placeholder = mTarget.getLoadingImageResource() != -1 ? null
                        : mTarget.getLoadingBitmap() != null ? mTarget.getLoadingBitmap() : loadingBitmap;
                mTarget.setResult(new SizedBitmapDrawable(resources, placeholder, 0));
            }
        }

        /**
         * @return whether the target still waits for this load: its view is alive and shows no
         * other load.
         */
        private boolean isAttachedToTarget() {
            ImageView view = mTarget.getImageView();
            if (view == null) {
                return false;
            }
            BitmapWorkerTask current = getBitmapWorkerTask(view);
            return current == null || current == this;
        }
    }
}
