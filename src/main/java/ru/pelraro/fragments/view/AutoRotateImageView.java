package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import ru.pelraro.uikit.view.RecyclingImageView;

/**
 * Image view that shows a picture turned by its orientation (0, 90, 180 or 270 degrees, as a
 * photo's EXIF data says), scaled to fit the view. A picture whose bitmap could not be decoded is
 * not drawn, so the view's background shows in its place.
 */
public class AutoRotateImageView extends RecyclingImageView {

    private int mOrientation;
    private boolean mBitmapValid = true;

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
        mBitmapValid = true;
        setImageAlpha(0xff);
        setImageDrawable(null);
    }

    public void setBitmapValid(boolean valid) {
        mBitmapValid = valid;
        setImageAlpha(valid ? 0xff : 0);
    }


    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = ((orientation % 360) + 360) % 360;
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
