/*
 * Stand-in for the app's bundled web view module (not a published library): a vertical scroll
 * container that stacks a header, the message body in a BaseWebView and a footer, keeps its
 * content below the toolbar, and reports scrolls and taps.
 */
package com.nobu_games.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ru.pelraro.uikit.actionbar.ViewAnimationController;

public class MailMessageContainer extends ScrollView {

    public interface ClickListener {
        void onClicked();
    }

    public interface OnScrollListener {
        void onScrolled(MailMessageContainer host, int left, int top);
    }

    private final LinearLayout mContent;
    private final FrameLayout mHeaderHolder;
    private final FrameLayout mFooterHolder;
    private final BaseWebView mWebView;
    private final GestureDetector mTapDetector;
    private OnScrollListener mScrollListener;
    private ClickListener mClickListener;

    public MailMessageContainer(Context context) {
        this(context, null);
    }

    public MailMessageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mHeaderHolder = new FrameLayout(context);
        mWebView = new BaseWebView(context);
        mFooterHolder = new FrameLayout(context);
        mContent.addView(mHeaderHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContent.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContent.addView(mFooterHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mContent, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mClickListener != null) {
                    mClickListener.onClicked();
                }
                return false;
            }
        });
    }

    /** Shows or hides the message body. */
    public void setNeedDrawBody(boolean needDrawBody) {
        mWebView.setVisibility(needDrawBody ? View.VISIBLE : View.GONE);
    }

    public BaseWebView getWebView() {
        return mWebView;
    }

    public void setHeader(View header) {
        replace(mHeaderHolder, header);
    }

    public void setFooter(View footer) {
        replace(mFooterHolder, footer);
        mFooterHolder.setVisibility(View.VISIBLE);
    }

    public void hideFooter() {
        mFooterHolder.setVisibility(View.GONE);
    }

    public void setScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    public void setClickListener(ClickListener listener) {
        mClickListener = listener;
    }

    /** Keeps the top of the content below the toolbar's panel. */
    public void setToolbarAnimator(ViewAnimationController animator) {
        mContent.setPadding(mContent.getPaddingLeft(), animator.getPanelHeight(), mContent.getPaddingRight(), mContent.getPaddingBottom());
    }

    /** The body's height in pixels, as the page measured it. */
    public void setContentHeight(int contentHeight) {
        ViewGroup.LayoutParams params = mWebView.getLayoutParams();
        params.height = contentHeight;
        mWebView.setLayoutParams(params);
    }

    public int getScrollContainerY() {
        return getScrollY();
    }

    public int getMaxScrollContainerY() {
        return Math.max(0, mContent.getHeight() - getHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mTapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollListener != null) {
            mScrollListener.onScrolled(this, l, t);
        }
    }

    private static void replace(FrameLayout holder, View view) {
        if (view.getParent() instanceof ViewGroup && view.getParent() != holder) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        holder.removeAllViews();
        holder.addView(view);
    }
}
