package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.pelraro.uikit.view.RecyclingImageView;

/**
 * Image view that crops its picture to fill the view (scaled to cover it, centred) and lets
 * subclasses take over how a new drawable is set up ({@link #applyDrawable}) and how its bounds
 * follow the view's size.
 */
public class CropImageView extends RecyclingImageView {

    private final Matrix mDrawMatrix = new Matrix();
    private boolean mBoundsDirty = true;
    private boolean mCropEnabled = true;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        mBoundsDirty = true;
        if (drawable != null) {
            applyDrawable(drawable, ViewCompat.getLayoutDirection(this), 0);
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        if (changed) {
            mBoundsDirty = true;
            configureDrawMatrix();
        }
        return changed;
    }

    /**
     * Sets a new drawable up for this view: its level, layout direction and the crop matrix.
     */
    protected void applyDrawable(Drawable drawable, int resolvedLayoutDirection, int level) {
        drawable.setLevel(level);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drawable.setLayoutDirection(resolvedLayoutDirection);
        }
        configureDrawMatrix();
    }

    /**
     * With cropping on (the default) the picture covers the view; with it off the picture keeps
     * its own size (shrunk only if it does not fit) and is centred, as an icon shown in place of
     * the picture.
     */
    public void setCropEnabled(boolean cropEnabled) {
        if (mCropEnabled != cropEnabled) {
            mCropEnabled = cropEnabled;
            mBoundsDirty = true;
            configureDrawMatrix();
        }
    }

    /**
     * The matrix that maps the picture onto the view.
     */
    protected Matrix getDrawMatrix() {
        return mDrawMatrix;
    }

    /**
     * Whether the drawable's bounds must be set again since the last check (the drawable or the
     * view size changed); the check clears the flag.
     */
    protected boolean shouldUpdateBounds() {
        boolean dirty = mBoundsDirty;
        mBoundsDirty = false;
        return dirty;
    }

    private void configureDrawMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        mDrawMatrix.reset();
        if (drawable != null && viewWidth > 0 && viewHeight > 0) {
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            if (drawableWidth > 0 && drawableHeight > 0) {
                float scale = mCropEnabled
                        ? Math.max((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight)
                        : Math.min(1f, Math.min((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight));
                mDrawMatrix.setScale(scale, scale);
                mDrawMatrix.postTranslate(Math.round((viewWidth - drawableWidth * scale) * 0.5f),
                        Math.round((viewHeight - drawableHeight * scale) * 0.5f));
            }
        }
        setImageMatrix(mDrawMatrix);
    }
}
