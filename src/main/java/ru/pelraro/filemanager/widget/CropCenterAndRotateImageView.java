package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.AttributeSet;

import ru.pelraro.uikit.view.RecyclingImageView;

/**
 * A gallery thumbnail: the picture turned upright by its orientation (an EXIF orientation, or
 * degrees) and scaled to fill the square cell, cropped around its center, when the scale type is
 * MATRIX; other scale types (the placeholders) show as they are.
 */
public class CropCenterAndRotateImageView extends RecyclingImageView {
    private int mDegrees;

    public CropCenterAndRotateImageView(Context context) {
        this(context, null);
    }

    public CropCenterAndRotateImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropCenterAndRotateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param orientation an ExifInterface.ORIENTATION_* value or a turn in degrees
     */
    public void setOrientation(int orientation) {
        mDegrees = toDegrees(orientation);
        updateMatrix();
    }

    /**
     * Takes the value a thumbnail drawable carries with its bitmap (SizedBitmapDrawable), its
     * orientation.
     */
    public void setBitmapValid(int orientation) {
        setOrientation(orientation);
    }

    /**
     * Readies the view for another item: no picture, no turn.
     */
    public void reset() {
        mDegrees = 0;
        setImageDrawable(null);
    }

    public void resetView() {
        reset();
    }

    static int toDegrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
                return 0;
            default:
                return ((orientation % 360) + 360) % 360;
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        if (getScaleType() != ScaleType.MATRIX || drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) {
            return;
        }
        boolean swapped = mDegrees == 90 || mDegrees == 270;
        float rotatedWidth = swapped ? dh : dw;
        float rotatedHeight = swapped ? dw : dh;
        float scale = Math.max(getWidth() / rotatedWidth, getHeight() / rotatedHeight);
        Matrix matrix = new Matrix();
        matrix.postTranslate(-dw / 2f, -dh / 2f);
        matrix.postRotate(mDegrees);
        matrix.postScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        setImageMatrix(matrix);
    }
}
