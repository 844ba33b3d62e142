/*
 * Estimates how large an image attachment will be when sent at a chosen scale, and which
 * power-of-two sample size to decode it with. For the ACTUAL scale the file size is used as it is.
 * Otherwise the image bounds are read first, a sample size is derived from the larger side and the
 * target size, and the image is decoded and re-encoded as JPEG only to count its bytes. The
 * estimate never exceeds the original file size: when re-encoding does not shrink the image, or
 * reading fails, the original size is returned with sample size 1.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.IOException;

import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.content.MailAttacheEntry;

public class CalcImageAttachSizesCommand extends BaseCommand<CalcImageAttachSizesCommand.CalcParams, CalcImageAttachSizesCommand.CalcResult> {

    @Override
    protected CalcResult onExecute() {
        return calcSizes();
    }

    private final Context context;

    public CalcImageAttachSizesCommand(Context context, CalcParams params) {
        super(params);
        this.context = context;
    }

    protected CalcResult calcSizes() {
        double fileSize = getParams().getAttachment().getFileSizeInBytes();
        CalcResult res;
        if (getParams().getScaleSize() == CalcImageAttachSizes.ScaleSize.ACTUAL) {
            res = new CalcResult(fileSize, 1);
        } else {
            BitmapFactory.Options ops = new BitmapFactory.Options();
            // Only width and height are read in this pass, so no pixels are allocated.
            ops.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeStream(getParams().getAttachment().getInputStreamBlocking(context), new Rect(), ops);
                // The larger of height and width decides the scale, so a portrait image and a
                // landscape image of the same size get the same sample size.
                ops.inSampleSize = ImageResizeUtils.calculatePowerOfTwoScale(Math.max(ops.outHeight, ops.outWidth), getParams().getScaleSize().getSize());
                ops.inJustDecodeBounds = false;
                // A sample size of 1 means no downscaling, so the original size is kept without
                // decoding the pixels.
                if (ops.inSampleSize == 1) {
                    res =  new CalcResult(fileSize, ops.inSampleSize);
                } else {
                    // A second stream is opened because the bounds pass consumed the first one.
                    Bitmap decodedImage = BitmapFactory.decodeStream(getParams().getAttachment().getInputStreamBlocking(context), new Rect(), ops);
                    double size = compressedSize(decodedImage);
                    // Example: an 800000-byte file that re-encodes to 300000 bytes gives (300000,
                    // sample size), while one that re-encodes to 900000 falls back to (800000, 1).
                    res = size < fileSize ? new CalcResult(size, ops.inSampleSize) : new CalcResult(fileSize, 1);
                }
            } catch (IOException e) {
                res = new CalcResult(fileSize, 1);
            }
        }
        return res;
    }

    private double compressedSize(Bitmap bitmap) {
        ByteCountOutputStream os = new ByteCountOutputStream();
        // The quality-100 JPEG bytes are only counted by the stream, not kept. The bitmap is
        // recycled right after, so it must not be used again.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        bitmap.recycle();
        return os.getCount();
    }

    public static class CalcParams {

        private final MailAttacheEntry attachment;

        private final CalcImageAttachSizes.ScaleSize scaleSize;

        public CalcParams(MailAttacheEntry aAttachment, CalcImageAttachSizes.ScaleSize aScaleSize) {
            this.attachment = aAttachment;
            this.scaleSize = aScaleSize;
        }

        public CalcImageAttachSizes.ScaleSize getScaleSize() {
            return scaleSize;
        }

        public MailAttacheEntry getAttachment() {
            return attachment;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CalcParams)) return false;

            CalcParams that = (CalcParams) o;

            // attachment must be non-null, since equals and hashCode dereference it. scaleSize is
            // compared by reference.
            if (!attachment.equals(that.attachment)) return false;
            //noinspection RedundantIfStatement
            if (scaleSize != that.scaleSize) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = attachment.hashCode();
            result = 31 * result + scaleSize.hashCode();
            return result;
        }
    }

    public static class CalcResult {

        /**
         * Estimated number of bytes to send, stored as a double.
         */
        private final double fileSize;

        private final int sampleSize;

        public CalcResult(double aFileSize, int aSampleSize) {
            this.fileSize = aFileSize;
            this.sampleSize = aSampleSize;
        }

        public double getFileSize() {
            return fileSize;
        }

        public int getSampleSize() {
            return sampleSize;
        }
    }
}
