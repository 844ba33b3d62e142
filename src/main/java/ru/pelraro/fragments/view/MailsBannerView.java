/*
 * Banner row in the mail list that picks up its children by id as they are added and arranges them
 * in two rows through the superclass row helpers: the ad label, subject and label in the row given
 * 1, and the snippet and install button in the row given 0. A progress bar sits outside both rows;
 * it is measured after the rows and centered over the whole view after they are laid out.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import gmail.google.mail.app.R;

import java.util.List;

public class MailsBannerView extends AbstractMailsItemView {

    private View mCheckbox;
    private View mLabel;
    private View mSnippet;
    private View mInstallButton;
    private View mProgressBar;
    private View mGoogleAdLabel;

    public MailsBannerView(Context context) {
        this(context, null);
    }

    public MailsBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailsBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Capture by id happens before the child is added, and only through this two-argument
        // overload.
        assignChild(child);
        super.addView(child, params);
    }

    @Override
    protected void assignChild(View child) {
        switch (child.getId()) {
            case R.id.checkbox:
                mCheckbox = child;
                break;
            case R.id.label:
                mLabel = child;
                break;
            case R.id.progress_bar:
                mProgressBar = child;
                break;
            case R.id.snippet:
                mSnippet = child;
                break;
            case R.id.install:
                mInstallButton = child;
                break;
            case R.id.google_ad_label:
                mGoogleAdLabel = child;
                break;
            default:
                // Ids not listed here fall through to the superclass.
                super.assignChild(child);
                break;
        }
    }

    @Override
    protected void layoutRows(int parentHeight) {
        layoutRow(parentHeight, 1, mGoogleAdLabel, getSubjectView(), mLabel);
        layoutRow(parentHeight, 0, mSnippet, mInstallButton);
    }

    @Override
    protected int measureRows(int widthSpec, int heightSpec) {
        // The first row gets the incoming height spec; its returned value becomes the height
        // argument for the second row, whose result is returned.
        int usedHeight = measureRow(widthSpec, heightSpec, 1, mGoogleAdLabel, getSubjectView(), mLabel);
        return measureRow(widthSpec, usedHeight, 0, mSnippet, mInstallButton);
    }

    @Override
    protected List<View> getTextViews() {
        List<View> views = super.getTextViews();
        // Appends to the superclass list, so that list must be modifiable.
        views.add(mSnippet);
        return views;
    }

    @Override
    protected int getAvailableWidth(int viewWidth, int viewHeight) {
        return viewWidth;
    }

    @Override
    protected View getCheckbox() {
        return mCheckbox;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        layoutProgressBar();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The progress bar is in neither row, so it is measured separately against the parent's
        // specs.
        measureChild(mProgressBar, widthMeasureSpec, heightMeasureSpec);
    }

    protected void layoutProgressBar() {
        // Centers the bar inside the padding using measured sizes: width 400, padding 16 on each
        // side and a bar of 48 give left 16 + (400 - 32 - 48) / 2 = 176.
        final int childLeft = getPaddingLeft()
                + (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - mProgressBar.getMeasuredWidth()) / 2;
        final int childTop = getPaddingTop()
                + (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - mProgressBar.getMeasuredHeight()) / 2;
        final int childBottom = childTop + mProgressBar.getMeasuredHeight();

        int childRight = childLeft + mProgressBar.getMeasuredWidth();

        mProgressBar.layout(childLeft, childTop, childRight, childBottom);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
