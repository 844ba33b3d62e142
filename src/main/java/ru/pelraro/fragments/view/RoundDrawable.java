/*
 * A Drawable that paints a bitmap clipped to a rounded rectangle: an antialiased Paint with a
 * clamped BitmapShader fills the bounds inset by a margin. setMatrix sets the shader's local
 * matrix to place the image. It can wrap an AsyncDrawable or a RecyclingBitmapDrawable, passing
 * the worker-task lookup to the first and the display and cache flags to the second. Its constant
 * state builds a new drawable from the same bitmap, radius and margin, without the wrapped
 * drawable.
 */
package ru.pelraro.fragments.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import ru.pelraro.util.bitmapfun.upgrade.BitmapWorker.AsyncDrawable;
import ru.pelraro.util.bitmapfun.upgrade.BitmapWorker.BitmapWorkerTask;
import ru.pelraro.util.bitmapfun.upgrade.BitmapWorkerTaskProvider;
import ru.pelraro.uikit.view.Recyclable;
import ru.pelraro.uikit.view.RecyclingBitmapDrawable;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Drawable that draws a bitmap inside a rounded rectangle using a {@link BitmapShader}.
 *
 * @see RoundedImageView
 */
@LogConfig(logLevel = Level.D, logTag = "RoundDrawable")
public class RoundDrawable extends Drawable implements Recyclable, BitmapWorkerTaskProvider {

    private static final boolean USE_VIGNETTE = false;

    /**
     * Area actually painted: the bounds inset by mMargin on every side, recomputed in
     * onBoundsChange.
     */
    private final RectF mRect = new RectF();
    private final Bitmap mBitmap;
    private final Paint mPaint;
    /**
     * The intrinsic size is the bitmap's pixel size, read once at construction.
     */
    private final int mWidth;
    private final int mHeight;
    private final BitmapShader mBitmapShader;
    private float mCornerRadius;
    private int mMargin;
    private RoundDrawableState mConstantState;
    /**
     * Copy of the matrix last given to setMatrix, returned by getMatrix.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Depending on the constructor used, at most one of the two wrapped drawables is set; both are
     * null for a plain bitmap.
     */
    private final AsyncDrawable mWrappedAsyncDrawable;
    private final RecyclingBitmapDrawable mWrappedRecycleDrawable;

    private RoundDrawable(final Bitmap bitmap, final float cornerRadius, int margin,
                          AsyncDrawable asyncDrawable,
                          final RecyclingBitmapDrawable recyclingDrawable) {
        this.mCornerRadius = cornerRadius;
        // CLAMP repeats edge pixels beyond the bitmap, so a rect larger than the transformed
        // bitmap shows stretched edges instead of tiles.
        mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.mBitmap = bitmap;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // Painting with the shader fills the rounded rect with bitmap pixels instead of a flat
        // colour.
        mPaint.setShader(mBitmapShader);

        this.mMargin = margin;
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();

        this.mWrappedAsyncDrawable = asyncDrawable;
        this.mWrappedRecycleDrawable = recyclingDrawable;

        // Set up the constant state
        mConstantState = new RoundDrawableState();
    }

    public RoundDrawable(final Bitmap bitmap, final float cornerRadius, int margin) {
        this(bitmap, cornerRadius, margin, null, null);
    }

    public RoundDrawable(final RecyclingBitmapDrawable drawable, final float cornerRadius, final int margin) {
        // The bitmap is taken from the wrapped drawable at construction.
        this(drawable.getBitmap(), cornerRadius, margin, null, drawable);
    }

    public RoundDrawable(final AsyncDrawable asyncDrawable, final float cornerRadius, final int margin) {
        this(asyncDrawable.getBitmap(), cornerRadius, margin, asyncDrawable, null);
    }

    @Override
    public BitmapWorkerTask getBitmapWorkerTask() {
        // Gives a task only when wrapping an AsyncDrawable; otherwise null.
        return mWrappedAsyncDrawable == null ? null : mWrappedAsyncDrawable.getBitmapWorkerTask();
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // For example, bounds 0,0,100,100 with margin 2 give the rect 2,2,98,98. setMargin does
        // not recompute the rect; a new margin takes effect on the next bounds change.
        mRect.set(bounds.left + mMargin, bounds.top + mMargin, bounds.right - mMargin, bounds.bottom - mMargin);
    }

    @Override
    public void draw(final Canvas canvas) {
        // The same radius is used for both axes, and only the inset rect is painted, so the margin
        // area stays untouched.
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
    }

    public void setMatrix(Matrix matrix) {
        // Keeps a copy for getMatrix and applies the transform to the shader, which maps bitmap
        // pixels onto the canvas.
        mMatrix.set(matrix);
        mBitmapShader.setLocalMatrix(matrix);
    }

    public Matrix getMatrix() {
        // Returns the internal instance; changing it does not move the image until it is passed to
        // setMatrix again.
        return mMatrix;
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(final int alpha) {
        // The alpha is set on the paint and used on the next draw; no invalidate is triggered
        // here.
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    /**
     * @return the corner radius
     */
    public float getCornerRadius() {
        return mCornerRadius;
    }

    /**
     * Set the corner radius and invalidate the drawable
     *
     * @param cornerRadius new corner radius
     */
    public void setCornerRadius(float cornerRadius) {
        this.mCornerRadius = cornerRadius;
        // invalidateSelf asks the host to redraw with the new radius.
        this.invalidateSelf();
    }

    public int getMargin() {
        return mMargin;
    }

    public void setMargin(int margin) {
        this.mMargin = margin;
    }


    @Override
    public void setIsDisplayed(boolean isDisplayed) {
        // Display and cache flags matter only when wrapping a RecyclingBitmapDrawable.
        if (mWrappedRecycleDrawable != null) {
            mWrappedRecycleDrawable.setIsDisplayed(isDisplayed);
        }
    }

    @Override
    public void setIsCached(boolean isCached) {
        if (mWrappedRecycleDrawable != null) {
            mWrappedRecycleDrawable.setIsCached(isCached);
        }
    }

    @Override
    public boolean canBeReused() {
        if (mWrappedRecycleDrawable != null) {
            mWrappedRecycleDrawable.canBeReused();
        }
        return false;
    }

    public RectF getRect() {
        return mRect;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public ConstantState getConstantState() {
        return mConstantState;
    }

    /**
     * newDrawable shares the bitmap and copies the current radius and margin, but the copy wraps
     * no drawable and starts without the shader matrix. getChangingConfigurations returns 0, so no
     * configuration change is declared.
     */
    private class RoundDrawableState extends ConstantState {
        @Override
        public Drawable newDrawable() {
            return new RoundDrawable(mBitmap, RoundDrawable.this.getCornerRadius(), RoundDrawable.this.mMargin);
        }

        @Override
        public int getChangingConfigurations() {
            return 0;
        }
    }
}
