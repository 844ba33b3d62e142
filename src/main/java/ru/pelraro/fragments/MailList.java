package ru.pelraro.fragments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The mail list: a RecyclerView whose rows may be swiped to their quick actions only while the
 * host's swipe condition allows it, and which tells a listener each time it has been laid out.
 */
public class MailList extends RecyclerView {

    /**
     * Decides whether rows may be swiped now.
     */
    public interface SwipeCondition {
        boolean canSwipe();
    }

    /**
     * Told after each layout of the list.
     */
    public interface LayoutListener {
        void onLayoutCompleted();
    }

    private SwipeCondition mSwipeCondition;
    private LayoutListener mLayoutListener;

    public MailList(Context context) {
        super(context);
    }

    public MailList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MailList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSwipeCondition(SwipeCondition swipeCondition) {
        mSwipeCondition = swipeCondition;
    }

    public void setLayoutListener(LayoutListener layoutListener) {
        mLayoutListener = layoutListener;
    }

    public boolean isSwipeAllowed() {
        return mSwipeCondition == null || mSwipeCondition.canSwipe();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mLayoutListener != null) {
            mLayoutListener.onLayoutCompleted();
        }
    }
}
