package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.AttributeSet;

import ru.pelraro.uikit.view.RecyclingImageView;

/**
 * Image view that shows a picture turned by its orientation (0, 90, 180 or 270 degrees, as a
 * photo's EXIF data says, or as an ExifInterface.ORIENTATION_* value), scaled to fit the view.
 */
public class AutoRotateImageView extends RecyclingImageView {

    private int mOrientation;

    public AutoRotateImageView(Context context) {
        this(context, null);
    }

    public AutoRotateImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoRotateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Readies the view for a new picture: nothing old stays shown and the turn is reset.
     */
    public void prepare() {
        mOrientation = 0;
        setImageDrawable(null);
    }

    /**
     * Takes the value a thumbnail drawable carries with its bitmap (SizedBitmapDrawable): the
     * picture's orientation.
     */
    public void setBitmapValid(int orientation) {
        setOrientation(orientation);
    }


    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = toDegrees(orientation);
        updateMatrix();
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

    /**
     * An ExifInterface.ORIENTATION_* value as degrees; any other value is taken as degrees.
     */
    private static int toDegrees(int orientation) {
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

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        if (mOrientation == 0 || drawable == null || getWidth() == 0 || getHeight() == 0) {
            if (getScaleType() == ScaleType.MATRIX && mOrientation == 0) {
                setScaleType(ScaleType.FIT_CENTER);
            }
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        boolean swapped = mOrientation == 90 || mOrientation == 270;
        float rotatedWidth = swapped ? dh : dw;
        float rotatedHeight = swapped ? dw : dh;
        float scale = Math.min(getWidth() / rotatedWidth, getHeight() / rotatedHeight);
        Matrix matrix = new Matrix();
        matrix.postTranslate(-dw / 2f, -dh / 2f);
        matrix.postRotate(mOrientation);
        matrix.postScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }
}
