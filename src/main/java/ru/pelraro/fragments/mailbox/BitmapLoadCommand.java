/*
 * Decodes an image file into a Bitmap scaled down toward a square target size, as a command whose
 * execution runs loadBitmap and wraps the outcome in a Result. Params carries the file path and
 * one edge size, which is passed to the decoder as both the requested width and the requested
 * height.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.graphics.Bitmap;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.util.DecodeBitmapFileMemoryError;
import ru.pelraro.util.bitmapfun.upgrade.BitmapFileDecoder;

class BitmapLoadCommand extends BaseCommand<BitmapLoadCommand.Params, BitmapLoadCommand.Result> {

    private final Context context;

    @Override
    protected Result onExecute() {
        return loadBitmap();
    }

    public BitmapLoadCommand(Context context, Params params) {
        super(params);
        this.context = context;
    }

    /**
     * A null path skips decoding and yields a Result holding a null bitmap. A decoder memory
     * holder exception is rethrown as the error its builder creates for the stored context.
     */
    protected Result loadBitmap() {
        Bitmap bitmap = null;
        if (getParams().path != null) {
            try {
                bitmap = BitmapFileDecoder.decodeSampledBitmapFromFile(getParams().path,
                        getParams().size, getParams().size, null);
            } catch (DecodeBitmapFileMemoryError.HolderException e) {
                throw e.getBuilder().build(context);
            }
        }
        return new Result(bitmap);
    }

    public static class Params {

        private final int size;
        private final String path;

        public Params(int size, String path) {
            this.size = size;
            this.path = path;
        }

    }

    public static class Result {

        private final Bitmap bitmap;

        public Result(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

    }

}
