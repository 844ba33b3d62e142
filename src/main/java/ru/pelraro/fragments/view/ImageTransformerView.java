package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view the user can zoom (pinch, double tap) and move (drag). A picture is shown turned by
 * its orientation and fitted into the view; {@link #restore()} returns to that fitted state.
 */
public class ImageTransformerView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private int mOrientation;
    private float mZoom = 1f;

    public ImageTransformerView(Context context) {
        this(context, null);
    }

    public ImageTransformerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageTransformerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mZoom > 1f) {
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mZoom > 1f) {
                    restore();
                } else {
                    zoomBy(2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    /**
     * Shows a picture turned by the given orientation in degrees, fitted into the view.
     */
    public void setDrawable(Drawable drawable, int orientation) {
        mOrientation = orientation;
        setImageDrawable(drawable);
        restore();
    }

    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Back to the picture fitted into the view, without zoom.
     */
    public void restore() {
        mZoom = 1f;
        fitMatrix(mMatrix);
        applyMatrix();
    }

    /**
     * Turns the picture by the given degrees more, fitted again.
     */
    protected void rotateBy(int degrees) {
        mOrientation = ((mOrientation + degrees) % 360 + 360) % 360;
        restore();
    }

    protected Matrix getTransformMatrix() {
        return mMatrix;
    }

    /**
     * The matrix that shows the turned picture fitted and centred in the view.
     */
    protected void fitMatrix(Matrix matrix) {
        matrix.reset();
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        boolean swapped = mOrientation == 90 || mOrientation == 270;
        float width = swapped ? dh : dw;
        float height = swapped ? dw : dh;
        float scale = getFitScale(width, height);
        matrix.postTranslate(-dw / 2f, -dh / 2f);
        matrix.postRotate(mOrientation);
        matrix.postScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * The scale that fits a picture of the given (turned) size into the view.
     */
    protected float getFitScale(float width, float height) {
        return Math.min(getWidth() / width, getHeight() / height);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float zoom = Math.max(1f, Math.min(mZoom * factor, MAX_ZOOM));
        float applied = zoom / mZoom;
        mZoom = zoom;
        mMatrix.postScale(applied, applied, focusX, focusY);
        applyMatrix();
    }

    private void applyMatrix() {
        setImageMatrix(mMatrix);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mScaleDetector.onTouchEvent(event);
        handled = mGestureDetector.onTouchEvent(event) || handled;
        if (mZoom > 1f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return handled || super.onTouchEvent(event);
    }
}
