/*
 * Decodes MediaStore mini thumbnails for images and videos into BitmapWrapper objects.
 * getThumbnail picks a MediaKind, and decodeThumbnail then runs in three steps. It reads only the
 * thumbnail bounds, chooses a sample size from the requested size and a byte cap, then decodes. It
 * wraps the bitmap with an orientation read from MediaStore for images and fixed at 0 for videos.
 * needsSubsampling decides whether any decode happens at all, using the MIME type and a quarter of
 * the heap.
 */
package ru.pelraro.filemanager.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "BitmapUtils", logLevel = Level.I)
public class BitmapUtils {
    
    private static final Log log = Log.getLog(BitmapUtils.class);
    
    /**
     * dataSize caps the estimated decoded bytes; 0 or less means no cap.
     */
    public static BitmapWrapper getThumbnail(ContentResolver cr, long photoId, boolean isVideo, int thumbWidth, int thumbHeight, long dataSize) {
        return isVideo
                ? decodeThumbnail(cr, photoId, thumbWidth, thumbHeight, dataSize, MediaKind.VIDEO)
                : decodeThumbnail(cr, photoId, thumbWidth, thumbHeight, dataSize, MediaKind.IMAGE);
    }
    
    /**
     * Returns an empty wrapper, whose bitmap is null, when needsSubsampling rejects the bounds, so
     * callers must handle a null bitmap.
     */
    private static BitmapWrapper decodeThumbnail(ContentResolver cr, long photoId, int thumbWidth, int thumbHeight, long dataSize, MediaKind type) {
        Options options = new Options();
        // With inJustDecodeBounds set, populateBounds only fills outWidth, outHeight and
        // outMimeType, and no pixels are allocated.
        options.inJustDecodeBounds = true;
        
        type.populateBounds(cr, photoId, options);
        BitmapWrapper photo;
        if (needsSubsampling(options)) {
            // A fresh Options object leaves inJustDecodeBounds off for the real decode. The bounds
            // are copied into it because limitSampleSize estimates bytes from this object's out
            // fields.
            Options scaledOptions = new Options();
            scaledOptions.outHeight = options.outHeight;
            scaledOptions.outWidth = options.outWidth;
            scaledOptions.inSampleSize = computeSampleSize(options, thumbWidth, thumbHeight);
            // The byte cap can only raise the sample size chosen above, and only in powers of two.
            scaledOptions.inSampleSize = limitSampleSize(scaledOptions, dataSize);
            Bitmap bitmap = type.getThumb(cr, photoId, scaledOptions);
            photo = type.createBitmapWrapper(cr, bitmap, photoId);
        } else {
            photo = new BitmapWrapper();
        }
        return photo;
    }
    
    // Doubles the sample size until the estimated decoded size fits into dataSize (no limit if dataSize <= 0)
    private static int limitSampleSize(Options options, long dataSize) {
        long bytesCount = estimateBytes(options);
        // Example: 4000x3000 bounds at inSampleSize 8 estimate 12,000,000 / 64 * 4 = 750,000
        // bytes. With dataSize 500,000 the size doubles to 16, which gives 187,500 bytes, so 16 is
        // returned. The loop also leaves options.inSampleSize at that value.
        while (bytesCount > dataSize && dataSize > 0) {
            options.inSampleSize *= 2;
            bytesCount = estimateBytes(options);
        }

        return options.inSampleSize;
    }
    
    // Assumes 4 bytes per pixel
    private static long estimateBytes(Options options) {
        return 4 * pixelCount(options);
    }
    
    private static long pixelCount(Options options) {
        // Dividing by the squared sample size models each side shrinking by inSampleSize, with
        // integer division; 4000x3000 at 2 counts 3,000,000 pixels.
        return (options.outHeight * options.outWidth) / (options.inSampleSize * options.inSampleSize);
    }
    
    /**
     * Uses the smaller of the two side ratios, rounded to the nearest int, and returns 1 when both
     * sides already fit. Example: 4000x3000 into 200x200 gives ratios 20 and 15, so the result is
     * 15.
     */
    private static int computeSampleSize(Options options, int thumbWidth, int thumbHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int sampleSize = 1;
        
        if (width > thumbWidth || height > thumbHeight) {
            final float widthRatio = (float) width / (float) thumbWidth;
            final float heightRatio = (float) height / (float) thumbHeight;
            // Math.max stops a tiny ratio from rounding to 0. For example, 100x1000 into 300x300
            // gives ratios 0.33 and 3.33; the minimum rounds to 0, and the result becomes 1.
            sampleSize = Math.max(1, Math.round(Math.min(widthRatio, heightRatio)));
        }
        return sampleSize;
    }
    
    /**
     * Reads the ORIENTATION column of the image row whose _ID equals photoId. Returns 0 when no
     * cursor or no row comes back, and closes the cursor in every case.
     */
    public static int getOrientation(ContentResolver cr, long photoId) {
        Cursor cursor = null;
        int cameraOrientation = 0;
        try {
            cursor = MediaStore.Images.Media.query(cr, Images.Media.EXTERNAL_CONTENT_URI,
                                                   new String[] {
                                                       MediaStore.Images.ImageColumns.ORIENTATION
                                                   }, Images.ImageColumns._ID + "=" + photoId, null);
            if (cursor != null && cursor.moveToFirst()) {
                cameraOrientation = cursor.getInt(cursor.getColumnIndex(Images.ImageColumns.ORIENTATION));
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return cameraOrientation;
    }
    
    /**
     * One strategy per media type. populateBounds and getThumb call the same MediaStore thumbnail
     * API and differ only in the options they receive, while createBitmapWrapper attaches the
     * orientation.
     */
    enum MediaKind {
        IMAGE {
            
            @Override
            public void populateBounds(ContentResolver cr, long photoId, Options options) {
                // The returned bitmap is ignored; this call exists only to fill the out fields of
                // options.
                Images.Thumbnails.getThumbnail(cr, photoId, Images.Thumbnails.MINI_KIND, options);
            }
            
            @Override
            public Bitmap getThumb(ContentResolver cr, long photoId, Options options) {
                return Images.Thumbnails.getThumbnail(cr, photoId, Images.Thumbnails.MINI_KIND, options);
            }
            
            @Override
            public BitmapWrapper createBitmapWrapper(ContentResolver cr, Bitmap bitmap, long photoId) {
                return new BitmapWrapper(bitmap, getOrientation(cr, photoId));
            }
        },
        VIDEO {
            
            @Override
            public void populateBounds(ContentResolver cr, long photoId, Options options) {
                Video.Thumbnails.getThumbnail(cr, photoId, Video.Thumbnails.MINI_KIND, options);
            }
            
            @Override
            public Bitmap getThumb(ContentResolver cr, long photoId, Options options) {
                return Video.Thumbnails.getThumbnail(cr, photoId, Video.Thumbnails.MINI_KIND, options);
            }
            
            @Override
            public BitmapWrapper createBitmapWrapper(ContentResolver cr, Bitmap bitmap, long photoId) {
                // Video thumbnails get orientation 0 with no MediaStore lookup.
                return new BitmapWrapper(bitmap, 0);
            }
        };
        
        abstract void populateBounds(ContentResolver cr, long photoId, Options options);
        
        abstract Bitmap getThumb(ContentResolver cr, long photoId, Options options);
        
        abstract BitmapWrapper createBitmapWrapper(ContentResolver cr, Bitmap bitmap, long photoId);
    }
    
    private static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }
    
    public static boolean needsSubsampling(Options options) {
        // True for any type other than BMP; a BMP passes only when its pixel count fits the budget
        // in fitsInMemory.
        return isNotBmp(options) || fitsInMemory(options);
    }
    
    // A quarter of the heap, at 4 bytes per pixel
    private static boolean fitsInMemory(Options options) {
        // Example: a 256 MiB heap gives 64 MiB, which is 16,777,216 pixels, so 4000x3000
        // (12,000,000 pixels) fits.
        long maxMemory = (long) (getMaxMemory() * 0.25f);
        long maxPixelsCount = maxMemory / 4;
        // Widening to long before multiplying keeps large dimensions from overflowing int.
        long pixelsCount = ((long) options.outWidth) * options.outHeight;
        
        return maxPixelsCount >= pixelsCount;
    }
    
    private static boolean isNotBmp(Options options) {
        return !"image/bmp".equals(options.outMimeType);
    }
}
