package ru.pelraro.util.bitmapfun.upgrade;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileDescriptor;

import ru.pelraro.util.DecodeBitmapFileMemoryError;

/**
 * Decodes bitmaps from files sampled down to about the size they are shown at, reusing a bitmap
 * that the image cache set aside when one fits. Running out of memory is reported through a
 * {@link DecodeBitmapFileMemoryError.HolderException} that carries the details of the decode.
 */
public final class BitmapFileDecoder {

    private BitmapFileDecoder() {
    }

    /**
     * @return the largest power of two that keeps both sides of the image at least as large as
     * requested; 1 when the image is not larger than that.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * @param cache the cache whose set-aside bitmaps may be reused, or null
     * @return the decoded bitmap, or null when the file is not an image
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight, ImageCache cache)
            throws DecodeBitmapFileMemoryError.HolderException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        addInBitmapOptions(options, cache);
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError error) {
            throw new DecodeBitmapFileMemoryError.HolderException(new DecodeBitmapFileMemoryError.ReportBuilder(error)
                    .appendFileInfo(new File(path))
                    .appendBitmapOptions(options.outHeight, options.outWidth, options.inSampleSize, reqHeight, reqWidth));
        }
    }

    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight,
                                                           ImageCache cache) throws DecodeBitmapFileMemoryError.HolderException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        addInBitmapOptions(options, cache);
        try {
            return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        } catch (OutOfMemoryError error) {
            throw new DecodeBitmapFileMemoryError.HolderException(new DecodeBitmapFileMemoryError.ReportBuilder(error)
                    .appendFileDescriptor(fileDescriptor)
                    .appendBitmapOptions(options.outHeight, options.outWidth, options.inSampleSize, reqHeight, reqWidth));
        }
    }

    private static void addInBitmapOptions(BitmapFactory.Options options, ImageCache cache) {
        // inBitmap needs a mutable decode target.
        options.inMutable = true;
        if (cache != null && cache.getMemoryCache() != null) {
            Bitmap inBitmap = cache.getReusableBitmap(options);
            if (inBitmap != null) {
                options.inBitmap = inBitmap;
            }
        }
    }
}
