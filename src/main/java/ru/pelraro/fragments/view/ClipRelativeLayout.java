package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Relative layout that draws only inside its clip bounds, on every Android version; the attachment
 * gallery animates these bounds to open and close its pages.
 */
public class ClipRelativeLayout extends RelativeLayout {

    private Rect mClipBounds;

    public ClipRelativeLayout(Context context) {
        this(context, null);
    }

    public ClipRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setClipBounds(Rect clipBounds) {
        mClipBounds = clipBounds == null ? null : new Rect(clipBounds);
        invalidate();
    }

    @Override
    public Rect getClipBounds() {
        return mClipBounds == null ? null : new Rect(mClipBounds);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mClipBounds != null) {
            canvas.save();
            canvas.clipRect(mClipBounds);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }
}
