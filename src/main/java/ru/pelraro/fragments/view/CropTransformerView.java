package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Picks the square part of a picture that becomes an avatar: the picture can be moved, zoomed
 * and turned under a square frame in the middle of the view, and the frame's part of the picture
 * is read with {@link #getCropRect()}.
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
     * The part of the (unturned) picture under the frame, in the picture's pixels.
     */
    public Rect getCropRect() {
        Matrix inverse = new Matrix();
        getTransformMatrix().invert(inverse);
        RectF frame = getFrame();
        inverse.mapRect(frame);
        Rect crop = new Rect();
        frame.round(crop);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            crop.intersect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return crop;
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
