/*
 * Text view that keeps its first usable measurement and replays it: once all four cached sizes are
 * positive, onMeasure sets them directly and ignores the incoming specs.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.uikit.view.HighlightedTextView;

public class MeasuredHighlightedTextView extends HighlightedTextView {

    private int mCachedWidth = 0;
    private int mCachedHeight = 0;
    private int mCachedMeasuredWidth = 0;
    private int mCachedMeasuredHeight = 0;

    public MeasuredHighlightedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MeasuredHighlightedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasuredHighlightedTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getWidth and getHeight stay 0 until the view has been laid out, so measures before the
        // first layout store zeros and keep going through super.
        if (hasCachedMeasurements()) {
            setMeasuredDimension(mCachedMeasuredWidth, mCachedMeasuredHeight);
            // Pins the TextView's width and height to the sizes recorded when the cache was
            // filled.
            setWidth(mCachedWidth);
            setHeight(mCachedHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            mCachedWidth = getWidth();
            mCachedHeight = getHeight();
            mCachedMeasuredWidth = getMeasuredWidth();
            mCachedMeasuredHeight = getMeasuredHeight();
        }
    }

    private boolean hasCachedMeasurements() {
        return mCachedMeasuredHeight > 0 &&
                mCachedMeasuredWidth > 0 &&
                mCachedHeight > 0 &&
                mCachedWidth > 0;
    }
}
