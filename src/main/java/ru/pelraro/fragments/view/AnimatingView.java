package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The picture the attachment gallery moves between the list and the full page. It draws one
 * drawable (typically a LayerDrawable whose layers keep their own bounds) at the drawable's own
 * bounds, without stretching it to the view, and is the drawable's callback so that
 * invalidateSelf() redraws it. It tells a listener each time its own bounds change, so the page
 * can measure where the move ends.
 */
public class AnimatingView extends View {

    /**
     * Told the view's new bounds after each layout that moved or resized it.
     */
    public interface Listener {
        void onBoundsChanged(int left, int top, int right, int bottom);
    }

    private Listener mListener;
    private Drawable mDrawable;

    public AnimatingView(Context context) {
        this(context, null);
    }

    public AnimatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Replaces the drawn drawable; the previous one is no longer called back into this view.
     */
    public void setDrawable(Drawable drawable) {
        if (mDrawable == drawable) {
            return;
        }
        if (mDrawable != null) {
            mDrawable.setCallback(null);
            unscheduleDrawable(mDrawable);
        }
        mDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
            drawable.setVisible(getVisibility() == VISIBLE, false);
        }
        invalidate();
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mDrawable != null && mDrawable.isStateful()) {
            mDrawable.setState(getDrawableState());
        }
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mDrawable != null) {
            mDrawable.jumpToCurrentState();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawable != null) {
            mDrawable.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && mListener != null) {
            mListener.onBoundsChanged(left, top, right, bottom);
        }
    }
}
