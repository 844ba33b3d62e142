package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import gmail.google.mail.app.R;

/**
 * A mail list row laid out in rows of views beside a checkbox (the avatar) on the left. A subclass
 * says which views go in which row and in what order it measures the rows: each row starts below
 * the rows measured before it, its views are placed left to right, and its text views share the
 * width the other views leave.
 */
public abstract class AbstractMailsItemView extends ViewGroup {

    private final SparseIntArray mRowTops = new SparseIntArray();
    private final SparseIntArray mRowHeights = new SparseIntArray();
    private View mSubject;
    private int mContentHeight;

    public AbstractMailsItemView(Context context) {
        this(context, null);
    }

    public AbstractMailsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractMailsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Keeps the views the rows need as they are added; this base keeps the subject.
     */
    protected void assignChild(View child) {
        if (child.getId() == R.id.subject) {
            mSubject = child;
        }
    }

    protected View getSubjectView() {
        return mSubject;
    }

    /**
     * The views that share a row's free width; this base gives the subject.
     */
    protected List<View> getTextViews() {
        List<View> views = new ArrayList<View>();
        views.add(mSubject);
        return views;
    }

    protected abstract View getCheckbox();

    protected abstract int getAvailableWidth(int viewWidth, int viewHeight);

    /**
     * Measures the rows, starting at the given used height, and returns the height they use.
     */
    protected abstract int measureRows(int widthSpec, int heightSpec);

    protected abstract void layoutRows(int parentHeight);

    private int getCheckboxWidth() {
        View checkbox = getCheckbox();
        return checkbox == null || checkbox.getVisibility() == GONE ? 0 : checkbox.getMeasuredWidth();
    }

    private int getRowsLeft() {
        return getPaddingLeft() + getCheckboxWidth();
    }

    private int getRowsWidth() {
        return getAvailableWidth(getMeasuredWidth(), getMeasuredHeight()) - getRowsLeft() - getPaddingRight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, 0);
        View checkbox = getCheckbox();
        if (checkbox != null && checkbox.getVisibility() != GONE) {
            measureChild(checkbox, widthMeasureSpec, heightMeasureSpec);
        }
        mRowTops.clear();
        mRowHeights.clear();
        mContentHeight = measureRows(widthMeasureSpec, getPaddingTop());
        int checkboxHeight = checkbox == null || checkbox.getVisibility() == GONE ? 0
                : getPaddingTop() + checkbox.getMeasuredHeight();
        int height = Math.max(mContentHeight, checkboxHeight) + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    /**
     * Measures one row below the used height and returns the used height after it. Views other
     * than text views take their own width; text views share what is left.
     */
    protected int measureRow(int widthSpec, int usedHeight, int row, View... views) {
        int free = getRowsWidth();
        List<View> texts = new ArrayList<View>();
        List<View> textViews = getTextViews();
        for (View view : views) {
            if (view == null || view.getVisibility() == GONE) {
                continue;
            }
            if (textViews.contains(view)) {
                texts.add(view);
            } else {
                measureChild(view, MeasureSpec.makeMeasureSpec(Math.max(free, 0), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                free -= view.getMeasuredWidth();
            }
        }
        int share = texts.isEmpty() ? 0 : Math.max(free, 0) / texts.size();
        for (View text : texts) {
            text.measure(MeasureSpec.makeMeasureSpec(share, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        int rowHeight = 0;
        for (View view : views) {
            if (view != null && view.getVisibility() != GONE) {
                rowHeight = Math.max(rowHeight, view.getMeasuredHeight());
            }
        }
        mRowTops.put(row, usedHeight);
        mRowHeights.put(row, rowHeight);
        return usedHeight + rowHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int parentHeight = b - t;
        View checkbox = getCheckbox();
        if (checkbox != null && checkbox.getVisibility() != GONE) {
            int top = (parentHeight - checkbox.getMeasuredHeight()) / 2;
            checkbox.layout(getPaddingLeft(), top, getPaddingLeft() + checkbox.getMeasuredWidth(),
                    top + checkbox.getMeasuredHeight());
        }
        layoutRows(parentHeight);
    }

    /**
     * Places a measured row left to right, each view centred in the row's height; the rows as a
     * whole are centred in the parent's height.
     */
    protected void layoutRow(int parentHeight, int row, View... views) {
        int offset = Math.max(0, (parentHeight - getPaddingBottom() - mContentHeight) / 2);
        int rowTop = mRowTops.get(row) + offset;
        int rowHeight = mRowHeights.get(row);
        int left = getRowsLeft();
        for (View view : views) {
            if (view == null || view.getVisibility() == GONE) {
                continue;
            }
            int top = rowTop + (rowHeight - view.getMeasuredHeight()) / 2;
            view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
            left += view.getMeasuredWidth();
        }
    }
}
