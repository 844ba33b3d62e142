package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Picks the square part of a picture that becomes an avatar: the picture can be moved, zoomed
 * and turned under a square frame in the middle of the view, and the frame's part of the picture
 * is taken with {@link #getCropRect()} (the transform onto a square of {@link #getSize()}).
 */
public class CropTransformerView extends ImageTransformerView {

    private final Paint mShadePaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropTransformerView(Context context) {
        this(context, null);
    }

    public CropTransformerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropTransformerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mShadePaint.setColor(0x99000000);
        mFramePaint.setColor(0xffffffff);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    public void setDrawable(Drawable drawable) {
        setDrawable(drawable, 0);
    }

    /**
     * Shows the picture again after recreation, keeping its current turn.
     */
    public void resumeDrawable(Drawable drawable) {
        setDrawable(drawable, getOrientation());
    }

    public void rotate(int degrees) {
        rotateBy(degrees);
    }

    /**
     * The square frame in view coordinates.
     */
    private RectF getFrame() {
        float side = getSize();
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        return new RectF(left, top, left + side, top + side);
    }

    /**
     * The side of the frame in the view, in pixels.
     */
    public float getSize() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
    }

    /**
     * The transform that draws the picture's bitmap (in its own pixels) onto a square of
     * {@link #getSize()} pixels exactly as the frame shows it: moved, zoomed and turned as in the
     * view, with the frame's top left corner at the square's origin.
     */
    public Matrix getCropRect() {
        Matrix matrix = new Matrix();
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                // The view transforms the drawable's intrinsic size, which density scaling may
                // make differ from the bitmap's pixels.
                matrix.setScale((float) drawable.getIntrinsicWidth() / bitmap.getWidth(),
                        (float) drawable.getIntrinsicHeight() / bitmap.getHeight());
            }
        }
        matrix.postConcat(getTransformMatrix());
        RectF frame = getFrame();
        matrix.postTranslate(-frame.left, -frame.top);
        return matrix;
    }

    /**
     * The picture is fitted so that it covers the frame.
     */
    @Override
    protected float getFitScale(float width, float height) {
        float side = getSize();
        return side <= 0 ? super.getFitScale(width, height) : Math.max(side / width, side / height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF frame = getFrame();
        canvas.drawRect(0, 0, getWidth(), frame.top, mShadePaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), mShadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mShadePaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, mShadePaint);
        canvas.drawRect(frame, mFramePaint);
    }
}
