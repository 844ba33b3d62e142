package ru.pelraro.uikit.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.AttributeSet;

/**
 * A text view that can be marked as highlighted (the current item of a list): it is then shown
 * selected and bold. In wrap-content mode its measured width shrinks to its text.
 */
public class HighlightedTextView extends FontTextView {

    private boolean mHighlighted;
    private boolean mHighlightEnabled = true;
    private boolean mWrapContentMode;

    public HighlightedTextView(Context context) {
        this(context, null);
    }

    public HighlightedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public HighlightedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Called once from the constructors; subclasses read their attributes here.
     */
    public void init(Context context, AttributeSet attrs) {
        mWrapContentMode = isDefaultWrapContent();
    }

    public void setHighlighted(boolean highlighted) {
        mHighlighted = highlighted;
        updateHighlight();
    }

    /**
     * With highlighting off, the view shows plain whatever setHighlighted says.
     */
    protected void enableHighlighting(boolean enabled) {
        mHighlightEnabled = enabled;
        updateHighlight();
    }

    private void updateHighlight() {
        boolean shown = mHighlighted && mHighlightEnabled;
        setSelected(shown);
        setTypeface(Typeface.create(getTypeface(), shown ? Typeface.BOLD : Typeface.NORMAL));
    }

    public void setWrapContent(boolean wrapContent) {
        mWrapContentMode = wrapContent;
    }

    protected boolean isDefaultWrapContent() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mWrapContentMode && getText() != null) {
            int textWidth = (int) Math.ceil(Layout.getDesiredWidth(getText(), getPaint()))
                    + getCompoundPaddingLeft() + getCompoundPaddingRight();
            if (textWidth < getMeasuredWidth()) {
                setMeasuredDimension(textWidth, getMeasuredHeight());
            }
        }
    }
}
