/*
 * Text view that works out its height once per incoming height spec: a new spec is measured with
 * the styled wrap-content flag, which is then reset to the default, and every pass ends by
 * measuring with the stored height as an exact spec.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ru.pelraro.mailapp.Styles;
import ru.pelraro.uikit.view.HighlightedTextView;

public class MailItemTextView extends HighlightedTextView {

    private boolean mWrapContent;
    /**
     * -1 makes the first onMeasure take the full path.
     */
    private int mLastHeightSpec = -1;
    private int mMeasuredHeight;

    public MailItemTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MailItemTextView(Context context) {
        this(context, null);
    }

    public MailItemTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setUnreadStyle(boolean enabled) {
        enableHighlighting(enabled);
    }

    @Override
    public void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, Styles.RoundedImageViewAttrs.mailItemTextView);
        if (a != null) {
            // Attribute index 0 of the styled array, true when absent.
            mWrapContent = a.getBoolean(0, true);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A changed width spec alone keeps the stored height.
        if (mLastHeightSpec != heightMeasureSpec) {
            setWrapContent(mWrapContent);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            mLastHeightSpec = heightMeasureSpec;
            mMeasuredHeight = getMeasuredHeight();
            setWrapContent(isDefaultWrapContent());
        }

        // For example, an AT_MOST 500 spec that first measures 120 high ends here as EXACTLY 120.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(mMeasuredHeight, MeasureSpec.EXACTLY));
    }
}
