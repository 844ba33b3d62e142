/*
 * Shrinks an image read through an InputStreamWrapper into a JPEG temp file in the app cache, and
 * adds EXIF and matrix helpers for orientation. ImageResizeTask.resize first reads only the bounds
 * through prepareDecodeOptions, which picks a power-of-two inSampleSize from both the pixel size
 * and the byte size, then calls decodeAndCompress. decodeAndCompress decodes the bitmap and hands
 * it to saveCompressedBitmap, which writes it at quality 100 and stamps the EXIF orientation. If
 * the file is still over 3 MiB, saveCompressedBitmap re-reads that file and calls
 * decodeAndCompress again with a higher cycle number, and the cycle check caps this mutual
 * recursion at three decode passes.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ImageResizeUtils", logLevel = Level.D)
public class ImageResizeUtils {

    /**
     * Вычисляет inSampleSize (степень двойки) для требуемых размеров
     *
     * @param width - ширина запрашиваемого изображения
     * @param height - высота запрашиваемого изображения
     * @param reqWidth - требуемая ширина
     * @param reqHeight - требуемая высота
     * @return sampleSize
     * @see android.graphics.BitmapFactory.Options#inSampleSize
     */
    public static int computeSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfWidth = 0;
        int halfHeight = 0;

        // Returns 1 if neither side exceeds the request. Otherwise it doubles until both halved
        // sides, divided by the sample size, are at or below the request. Example: 4000x3000 to
        // 1000x1000 gives halves 2000x1500; 2000 > 1000 makes it 2, then 1000 and 750 stop the
        // loop, so the result is 2. One side can end below its request: 4000x1000 also gives 2,
        // which decodes to a height of 500.
        if (width > reqWidth || height > reqHeight) {
            halfWidth = width / 2;
            halfHeight = height / 2;

            while ((halfWidth / inSampleSize > reqWidth) || (halfHeight / inSampleSize > reqHeight)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Divides the byte size by the limit and adds 0.5 before rounding, which lifts the ratio. 10
     * MiB against 3 MiB is 3.33, which becomes 3.83 and rounds to 4. An exact multiple moves up a
     * step: 6 MiB against 3 MiB gives round(2.5) = 3. Sizes at or under the limit return 1.
     */
    public static int calculateSampleRatio(long size, long maxSize) {
        if (size <= maxSize) {
            return 1;
        }
        float times = ((float) size)/((float) maxSize);
        return (int) Math.round( times + 0.5);
    }

    /**
     * Halves tempSize and doubles sampleSize for as long as halving brings the size strictly
     * closer to reqSize; once the size is below reqSize the loop stops. Example: 1000 toward 300:
     * 700 > 200 gives 500 and 2, then 200 > 50 gives 250 and 4, then -50 < 175 stops, so the
     * result is 4. A reqSize of 0 returns 1 at once.
     */
    public static int calculatePowerOfTwoScale(int size, int reqSize) {
        int sampleSize = 1;
        int tempSize = size;

        while ((tempSize - reqSize) > Math.abs(tempSize / 2 - reqSize) && reqSize != 0) {
            tempSize /= 2;
            sampleSize *= 2;
        }

        return sampleSize;
    }

    /**
     * Вычисляет inSampleSize так, чтобы изображение вписалось в требуемую "рамку"
     *
     * @param options {@link android.graphics.BitmapFactory.Options#outWidth},
     *                {@link android.graphics.BitmapFactory.Options#outHeight}
     * @param reqWidth - требуемая ширина
     * @param reqHeight - требуемая высота
     * @return sampleSize
     * @see android.graphics.BitmapFactory.Options#inSampleSize
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw dimensions.
        final int rawHeight = options.outHeight;
        final int rawWidth = options.outWidth;

        // Default.
        int inSampleSize = 1;

        // Only when a raw side exceeds its bound, the larger of the two ratios decides. Adding 0.5
        // before rounding lifts whole ratios by one. Example: 1500x1000 into 1000x1000 gives
        // ratios 1.5 and 1.0, so round(2.0) = 2. Example: 4000x3000 gives 4 and 3, so round(4.5) =
        // 5. outWidth and outHeight must already be filled, as readImageBounds does.
        if (rawHeight > reqHeight || rawWidth > reqWidth) {
            float widthScale = ((float) rawWidth) / ((float) reqWidth);
            float heightScale = ((float) rawHeight) / ((float) reqHeight);

            float scale = heightScale > widthScale ? heightScale : widthScale;
            inSampleSize = (int) Math.round(scale + 0.5);
        }

        return inSampleSize;
    }

    /**
     * Метод для прочтения измерений изображения не декодируя саму его
     *
     * @param streamWr - InputStreamWrapper
     * @param ctx - {@link android.content.Context}
     * @return {@link android.graphics.BitmapFactory.Options} с заполненными outWidth и outHeight
     * @throws IOException
     */
    public static BitmapFactory.Options readImageBounds(InputStreamWrapper streamWr, Context ctx) throws IOException {
        final BitmapFactory.Options dimensions = new BitmapFactory.Options();
        // In bounds-only mode the decode call builds no bitmap and only fills outWidth and
        // outHeight. BitmapFactory sets these to -1 when the stream cannot be decoded, and
        // prepareDecodeOptions checks for that. The stream is closed in finally even if decoding
        // throws.
        dimensions.inJustDecodeBounds = true;

        InputStream inStream = null;
        try {
            inStream = streamWr.openInputStream(ctx);
            BitmapFactory.decodeStream(inStream, null, dimensions);
        } finally {
            if (inStream != null) {
                inStream.close();
            }
        }
        return dimensions;
    }

    /**
     * Turns the source bounds into decode options for one pass. It returns inSampleSize -1 as a
     * marker when either side is under 180 pixels. Otherwise it returns a power of two that
     * satisfies both the pixel limit maxSize and a 3 MiB byte limit. It throws IOException when no
     * bounds could be read at all.
     */
    private static BitmapFactory.Options prepareDecodeOptions(InputStreamWrapper streamWrapper, Context context, int maxSize) throws IOException {
        final BitmapFactory.Options dimensions = readImageBounds(streamWrapper, context);

        int origWidth = dimensions.outWidth;
        int origHeight = dimensions.outHeight;

        int inSampleSize = dimensions.inSampleSize = 1;

        if (dimensions.outWidth == -1 && dimensions.outHeight == -1) {
            throw new IOException("not image file");
        }

        // A single -1 side also lands here, because -1 is under 180, so it is reported as too
        // small rather than as not an image.
        if (! (origWidth >= 180 && origHeight >= 180)) {
            // -1 означает, что изображение слишком маленькое
            inSampleSize = -1;
            dimensions.inSampleSize = inSampleSize;
        } else {
            inSampleSize = calculateInSampleSize(dimensions, maxSize, maxSize);
            long sourceSize = streamWrapper.getSize();
            // 3 * 0x100000 is 3 MiB (3145728 bytes). The byte-based ratio reduces a file whose
            // pixel size fits but whose byte size is large.
            int sampleRatio = calculateSampleRatio(sourceSize, 3 * 0x100000);
            sampleRatio = Math.max(sampleRatio, inSampleSize);
            // Rounds the larger ratio up to the next power of two. Example: 5 gives a log2 of
            // about 2.32, so 2^(2+1) = 8. A ratio of 1 gives log 0 and stays 1.
            double log = log2(sampleRatio);
            // округляем до следующей степени двойки
            if (log % 1 > 0) {
                sampleRatio = (int) Math.pow(2, (int) log + 1);
            }
            dimensions.inSampleSize = sampleRatio;
        }
        return dimensions;
    }

    private static double log2(int val) {
        return Math.log(val) / Math.log(2);
    }

    /**
     * Главный метод записывающий сжатый битмап
     *
     * @param bm - битмап загружаемый в память
     * @param ctx {@link android.content.Context}
     * @param maxDimension - требуемые размеры
     * @param cycleNum, номер рекурсивного вызова, нужно обработать на всякий случай
     * чтобы не произошло зацикливание
     * @param rotation - значение EXIF-ориентации, записываемое в файл
     *
     * @return путь к временному файлу
     * @throws IOException
     *
     * @see android.graphics.BitmapFactory
     * @see android.graphics.BitmapFactory.Options#inJustDecodeBounds
     */
    public static String saveCompressedBitmap(Bitmap bm, Context ctx, int maxDimension, int cycleNum,
                                              final int rotation) throws IOException {
        String fileName = null;
        FileOutputStream outStream = null;

        try {
            File tempFile = createTempAvatarFile(ctx);
            fileName = tempFile.getAbsolutePath();

            outStream = new FileOutputStream(tempFile);
            // On success the orientation is written into the new file and bm is recycled, so the
            // caller must not use the bitmap afterwards, even when another pass follows.
            if (bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream)) {
                writeExifOrientation(fileName, rotation);
                bm.recycle();

                long fileSize = tempFile.length();
                // The file is still over 3 MiB. The stream is closed and nulled before the file is
                // re-read, so finally does not close it again. The temp file then becomes the
                // source of a pass at cycleNum + 1, and that pass's path, or null once
                // decodeAndCompress refuses the cycle, replaces this one.
                if (fileSize > 3 * 0x100000) {
                    outStream.close();
                    outStream = null;
                    InputStreamWrapper isWrapper = new FileInputStreamWrapper(fileName);

                    BitmapFactory.Options dimensions = prepareDecodeOptions(isWrapper, ctx, maxDimension);
                    dimensions.inJustDecodeBounds = false;
                    fileName = decodeAndCompress(isWrapper, dimensions, ctx, maxDimension, cycleNum + 1);
                }
            } else {
                // A failed compress, like a temp file that cannot be opened, yields null instead
                // of an exception.
                fileName = null;
            }
        } catch (FileNotFoundException e) {
            fileName = null;
        } finally {
            if (outStream != null) {
                outStream.close();
            }
        }
        return fileName;
    }

    /**
     * Метод декодирует и записывает изображение в {@link android.graphics.Bitmap}
     * и записывает его в файл
     *
     * @param streamWrapper - wrapper для потока ввода-вывода, содержащего изображение
     * @param options - {@link android.graphics.BitmapFactory.Options}
     * @param context {@link android.content.Context}
     * @param maxDimension - требуемый размер изображения
     * @param cycleNum - счетчик
     * @return путь к временному файлу или null
     * @throws IOException
     */
    public static String decodeAndCompress(InputStreamWrapper streamWrapper, BitmapFactory.Options
            options, Context context, int maxDimension, int cycleNum) throws IOException {
        String tempFileStr = null;
        Bitmap resultBitmap;
        InputStream inStream = null;

        try {
            // 1 is ExifInterface.ORIENTATION_NORMAL, kept when the wrapper reports no file path.
            int rotation = 1;

            // Cycles 0, 1 and 2 decode. Cycle 3, which only saveCompressedBitmap's third re-pass
            // asks for, returns null without opening the stream.
            if (cycleNum <= 2) {
                String path = streamWrapper.getFilePath();
                inStream = streamWrapper.openInputStream(context);
                resultBitmap = BitmapFactory.decodeStream(inStream, null, options);

                if (resultBitmap != null) {
                    if (path != null) {
                        // The orientation is read from the source and handed to
                        // saveCompressedBitmap, which writes it into the output, because a JPEG
                        // made by Bitmap.compress carries no EXIF tags.
                        rotation = readExifOrientation(path);
                    }
                    tempFileStr = saveCompressedBitmap(resultBitmap, context, maxDimension, cycleNum, rotation);
                }
            }
        } finally {
            // The input stays open through saveCompressedBitmap and any nested passes, and is
            // closed only once they return.
            if (inStream != null) {
                inStream.close();
            }
        }

        return tempFileStr;
    }

    /**
     * Создание временного файла
     *
     * @param ctx {@link android.content.Context}
     * @return {@link java.io.File}
     * @throws IOException
     */
    public static File createTempAvatarFile(Context ctx) throws IOException {
        // Each call creates a new, uniquely named file, so every pass writes to its own file.
        return File.createTempFile("temp-avatar-", ".jpg", ctx.getCacheDir());
    }

    /**
     * Falls back to ORIENTATION_NORMAL both when the tag is absent and when the file cannot be
     * read.
     */
    public static int readExifOrientation(String file) {
        try {

            ExifInterface exif = new ExifInterface(file);
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        } catch (IOException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * saveAttributes rewrites the JPEG at file in place, and any failure propagates as
     * IOException.
     */
    public static void writeExifOrientation(String file, int orientation) throws IOException {

        ExifInterface exif = new ExifInterface(file);

        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));

        exif.saveAttributes();

    }

    /**
     * Maps the three pure rotation tags to degrees, with 270 written as -90. Every other value,
     * including the flip and transpose tags, gives 0.
     */
    public static int orientationToDegrees(int orientation) {

        int degrees;

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = -90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;

            default:
                degrees = 0;

        }

        return degrees;

    }

    /**
     * Rotates about the origin, then scales uniformly and centres the result inside dest. mapRect
     * turns source into the bounds of the rotated rectangle, which may have negative coordinates,
     * and postConcat appends the rect-to-rect fit after the rotation. Example: 400x200 rotated 90
     * has bounds 200 wide and 400 high, so into 100x100 the scale is 0.25 and the image fills
     * 50x100, centred at x 25 to 75.
     */
    public static Matrix createFitMatrix(float srcWidth, float srcHeight, float destWidth,
                                         float destHeight, int rotateDegrees) {

        RectF source = new RectF(0, 0, srcWidth, srcHeight);

        Matrix matrixRotation = new Matrix();
        matrixRotation.postRotate(rotateDegrees);
        matrixRotation.mapRect(source);

        Matrix matrixRét = new Matrix();
        RectF dest = new RectF(0, 0, destWidth, destHeight);
        matrixRét.setRectToRect(source, dest, Matrix.ScaleToFit.CENTER);

        matrixRotation.postConcat(matrixRét);

        return matrixRotation;
    }

    /**
     * Runs the resize for one source and keeps the resulting temp file path for getResultPath.
     */
    public static class ImageResizeTask {
        private final InputStreamWrapper source;
        /**
         * Set by each resize call that reaches decodeAndCompress without an exception; null when
         * no file was produced.
         */
        private String resultPath = null;

        public ImageResizeTask(InputStreamWrapper source) {
            this.source = source;
        }

        /**
         * safeSize is the largest allowed side in pixels. Any failure to read bounds maps to
         * CANT_OPEN_SOURCE_FILE, and the -1 marker maps to IMAGE_SIZE_TOO_SMALL without decoding.
         * Both other branches decode at cycle 0 and differ only in how a null or failed result is
         * reported. A sample size of 1 means the image is already within safeSize and 3 MiB, so
         * such a result is NO_NEED_COMPRESS; otherwise it is ERROR_IN_COMPRESS_PROCESS.
         */
        public Status resize(Context context, int safeSize) {
            Status status;
            BitmapFactory.Options options;
            try {
                options = prepareDecodeOptions(source, context, safeSize);
            } catch (IOException ignore) {
                return Status.CANT_OPEN_SOURCE_FILE;
            }

            if (options.inSampleSize == -1) {
                status = Status.IMAGE_SIZE_TOO_SMALL;
            } else if (options.inSampleSize == 1) {
                try {
                    // Bounds-only mode is switched off so this time a real bitmap is decoded.
                    options.inJustDecodeBounds = false;
                    resultPath = ImageResizeUtils.decodeAndCompress(source, options, context, safeSize, 0);
                    status = resultPath == null ? Status.NO_NEED_COMPRESS : Status.COMPRESSED;
                } catch (IOException e) {
                    status = Status.NO_NEED_COMPRESS;
                }
            } else {
                try {
                    options.inJustDecodeBounds = false;
                    resultPath = ImageResizeUtils.decodeAndCompress(source, options, context, safeSize, 0);
                    status = resultPath == null ? Status.ERROR_IN_COMPRESS_PROCESS : Status.COMPRESSED;
                } catch (IOException e) {
                    status = Status.ERROR_IN_COMPRESS_PROCESS;
                }
            }
            return status;
        }

        public String getResultPath() {
            return resultPath;
        }

    }

    /**
     * Outcomes of ImageResizeTask.resize. COMPRESSED is returned only together with a non-null
     * resultPath.
     */
    public enum Status {
        NO_NEED_COMPRESS,
        COMPRESSED,
        ERROR_IN_COMPRESS_PROCESS,
        IMAGE_SIZE_TOO_SMALL,
        CANT_OPEN_SOURCE_FILE;
    }
}
