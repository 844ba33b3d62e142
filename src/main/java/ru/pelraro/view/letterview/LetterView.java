package ru.pelraro.view.letterview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * The address rows of a mail ("To: a, b, c"): label views, then the address bubbles flowing over
 * as many lines as they need, then an optional input field taking the rest of the last line, then
 * an optional view at the right end (the compose screen's add-contact button). The children are
 * kept as [labels, input, right view, bubbles], so the bubbles are the last children; the input
 * and the right view are laid out after them. Collapsed, only the first line shows.
 */
public class LetterView extends ViewGroup {

    private static final int MIN_INPUT_WIDTH_DP = 80;

    private int mLabelCount;
    private EditText mEditText;
    private View mRightView;
    private boolean mCollapsed;
    private final int mMinInputWidth;

    public LetterView(Context context) {
        this(context, null);
    }

    public LetterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LetterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMinInputWidth = Math.round(MIN_INPUT_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Whether the input keeps a zero-width space before its text: soft keyboards of Jelly Bean
     * and later send no backspace key for an empty field, so the space is there to be deleted.
     */
    public static boolean isSpacerRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Puts the label (and a view beside it) before the addresses.
     */
    public void setLabelViews(View label, View leftView) {
        removeLabels();
        addLabel(label);
        addLabel(leftView);
    }

    /**
     * Puts one view (the row's label) before the addresses.
     */
    public void setLeftView(View left) {
        removeLabels();
        addLabel(left);
    }

    private void removeLabels() {
        for (int i = mLabelCount - 1; i >= 0; i--) {
            removeViewAt(i);
        }
        mLabelCount = 0;
    }

    private void addLabel(View label) {
        ViewGroup.LayoutParams params = label.getLayoutParams();
        addView(label, mLabelCount++, params == null ? generateDefaultLayoutParams() : generateLayoutParams(params));
    }

    /**
     * Puts a view at the right end of the row, after the input; null takes it away.
     */
    public void setRightView(View right) {
        if (mRightView != null && mRightView.getParent() == this) {
            removeView(mRightView);
        }
        mRightView = right;
        if (right != null) {
            addView(right, mLabelCount + (hasInput() ? 1 : 0), generateDefaultLayoutParams());
        }
    }

    public View getRightView() {
        return mRightView;
    }

    public void setEditText(EditText editText) {
        if (mEditText != null) {
            removeView(mEditText);
        }
        mEditText = editText;
        addView(editText, mLabelCount, generateDefaultLayoutParams());
    }

    /**
     * Removes the labels and the addresses; the input and the right view stay.
     */
    public void clearAddresses() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != mEditText && child != mRightView) {
                removeViewAt(i);
            }
        }
        mLabelCount = 0;
    }

    /**
     * Removes the addresses; the labels, the input and the right view stay.
     */
    public void removeAllBubbles() {
        for (int i = getChildCount() - 1; i >= getFirstBubbleIndex(); i--) {
            removeViewAt(i);
        }
    }

    /**
     * Takes the focus from the input, which stays focusable by touch.
     */
    public void releaseFocus() {
        if (mEditText != null && mEditText.hasFocus()) {
            mEditText.setFocusable(false);
            mEditText.setFocusableInTouchMode(true);
        }
    }

    private boolean hasInput() {
        return mEditText != null && mEditText.getParent() == this;
    }

    private boolean hasRightView() {
        return mRightView != null && mRightView.getParent() == this;
    }

    public int getFirstBubbleIndex() {
        return mLabelCount + (hasInput() ? 1 : 0) + (hasRightView() ? 1 : 0);
    }

    /**
     * Whether the child at the index is a label, the input or the right view rather than an
     * address.
     */
    public boolean isNonBubble(int childIndex) {
        View child = getChildAt(childIndex);
        return childIndex < mLabelCount || child == mEditText || child == mRightView;
    }

    public int getBubbleCount() {
        return Math.max(0, getChildCount() - getFirstBubbleIndex());
    }

    public boolean hasBubbleAt(int index) {
        return index >= getFirstBubbleIndex() && index < getChildCount();
    }

    public void setCollapsed(boolean collapsed) {
        if (mCollapsed != collapsed) {
            mCollapsed = collapsed;
            requestLayout();
        }
    }

    /**
     * The children in the order they are shown: labels, bubbles, input, right view.
     */
    private View getShownChild(int position) {
        if (position < mLabelCount) {
            return getChildAt(position);
        }
        int first = getFirstBubbleIndex();
        int bubble = position - mLabelCount;
        if (bubble < getChildCount() - first) {
            return getChildAt(first + bubble);
        }
        return position == getChildCount() - 1 && hasRightView() ? mRightView : mEditText;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int available = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int x = 0;
        int lineHeight = 0;
        int height = 0;
        int lines = 1;
        int firstLineHeight = 0;
        // The input leaves room for the right view on its line.
        int rightWidth = 0;
        if (hasRightView() && mRightView.getVisibility() != GONE) {
            MarginLayoutParams rightLp = (MarginLayoutParams) mRightView.getLayoutParams();
            measureChildWithMargins(mRightView, MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST), 0,
                    heightMeasureSpec, 0);
            rightWidth = mRightView.getMeasuredWidth() + rightLp.leftMargin + rightLp.rightMargin;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getShownChild(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            if (child == mRightView) {
                // measured above
            } else if (child == mEditText) {
                int rest = available - x - lp.leftMargin - lp.rightMargin - rightWidth;
                int inputWidth = rest >= mMinInputWidth ? rest : available - lp.leftMargin - lp.rightMargin - rightWidth;
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, inputWidth), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            } else {
                // as big as its content (an empty view, such as a row's placeholder, takes no room),
                // but no wider than the row: the row's height is the lines', not the parent's
                measureChildWithMargins(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0,
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
                if (child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin > available) {
                    measureChildWithMargins(child, MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST), 0,
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
                }
            }
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (x > 0 && x + w > available) {
                height += lineHeight;
                if (lines == 1) {
                    firstLineHeight = lineHeight;
                }
                lines++;
                x = 0;
                lineHeight = 0;
            }
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
        height += lineHeight;
        if (lines == 1) {
            firstLineHeight = lineHeight;
        }
        int shownHeight = (mCollapsed ? firstLineHeight : height) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(shownHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getShownChild(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (x > 0 && x + w > available) {
                y += lineHeight;
                x = 0;
                lineHeight = 0;
            }
            int left = getPaddingLeft() + x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
