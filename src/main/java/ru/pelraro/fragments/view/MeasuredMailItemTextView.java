/*
 * Same height-per-spec scheme as MailItemTextView, built on the caching base class: each new
 * height spec is measured with the styled wrap-content flag, and every pass ends with an exact
 * height spec.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ru.pelraro.mailapp.Styles;

public class MeasuredMailItemTextView extends MeasuredHighlightedTextView {

    private boolean mWrapContent;
    /**
     * -1 forces the full path on the first measure.
     */
    private int mLastHeightSpec = -1;
    private int mMeasuredHeight;

    public MeasuredMailItemTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MeasuredMailItemTextView(Context context) {
        this(context, null);
    }

    public MeasuredMailItemTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @Override
    public void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, Styles.RoundedImageViewAttrs.mailItemTextView);
        if (a != null) {
            mWrapContent = a.getBoolean(0, true);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mLastHeightSpec != heightMeasureSpec) {
            setWrapContent(mWrapContent);
            // Once the base class cache is filled, this and the final super call return the cached
            // sizes whatever spec or wrap-content setting is passed.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            mLastHeightSpec = heightMeasureSpec;
            mMeasuredHeight = getMeasuredHeight();
            setWrapContent(isDefaultWrapContent());
        }

        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(mMeasuredHeight, MeasureSpec.EXACTLY));
    }
}
