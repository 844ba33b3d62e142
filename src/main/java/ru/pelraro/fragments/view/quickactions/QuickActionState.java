/*
 * Holds per-row quick action state: the last and current touch coordinates, a distance, a scroller
 * message code and a scrolling flag, together with the scroller, gesture detector and touch and
 * click listeners that act on it. One constructor builds new helpers from a Context. The other
 * takes the helpers of an existing QuickActionView, so the state and the view share the same
 * objects. Equality and hashing look only at the numeric fields, so two states with different
 * helpers or scrolling flags can still be equal.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.view.GestureDetector;

import ru.pelraro.view.slide.SlideScroller;

class QuickActionState {
    private SlideScroller mSlideScroller;
    private GestureDetector mGestDetector;
    private QuickActionView.TouchListener mTouchListener;
    private QuickActionView.ClickListener mClickListener;
    private int mDistance;
    private float mLastX, mCurX, mCurY;
    /**
     * Starts at -1 in both constructors, while the other numeric fields start at 0.
     */
    private int mScrollerMsg;
    private boolean scrolling;

    /**
     * The same TouchListener instance is stored and also given to the GestureDetector, so gestures
     * the detector recognises reach the listener that getTouchListener returns.
     */
    public QuickActionState(Context context) {
        this.mScrollerMsg = -1;
        this.mSlideScroller = new SlideScroller(context);
        this.mTouchListener = new QuickActionView.TouchListener();
        this.mGestDetector = new GestureDetector(context, this.mTouchListener);
        this.mClickListener = new QuickActionView.ClickListener();
    }

    /**
     * Only the helper objects come from the view; coordinates, distance and the scrolling flag
     * start at their defaults and are not copied from the view.
     */
    public QuickActionState(final QuickActionView quickActionView) {
        mScrollerMsg = -1;
        mSlideScroller = quickActionView.getSlideScroller();
        mGestDetector = quickActionView.getGestureDetector();
        mTouchListener = quickActionView.getTouchListener();
        mClickListener = quickActionView.getClickListener();
    }
    /**
     * Combines the coordinates, distance and scroller message; the scrolling flag and helper
     * objects are left out, as they are in equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(mCurX);
        result = prime * result + Float.floatToIntBits(mCurY);
        result = prime * result + mDistance;
        result = prime * result + Float.floatToIntBits(mLastX);
        result = prime * result + getScrollerMsg();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (super.getClass() != obj.getClass())
            return false;
        QuickActionState other = (QuickActionState) obj;
        // Floats are compared by bit pattern, so NaN equals NaN while 0.0f and -0.0f differ, which
        // keeps equals consistent with hashCode.
        if (Float.floatToIntBits(mCurX) != Float.floatToIntBits(other.mCurX))
            return false;
        if (Float.floatToIntBits(mCurY) != Float.floatToIntBits(other.mCurY))
            return false;
        if (mDistance != other.mDistance)
            return false;
        if (Float.floatToIntBits(mLastX) != Float.floatToIntBits(other.mLastX))
            return false;
        if (getScrollerMsg() != other.getScrollerMsg())
            return false;
        return true;
    }

    public String toString() {
        return "State [mDistance=" + mDistance + ", mLastX=" + mLastX
                + ", mScrollerMsg=" + mScrollerMsg + ", mCurX=" + mCurX
                + ", mCurY=" + mCurY + "]";
    }


    int getDistance() {
        return mDistance;
    }

    void setDistance(final int distance) {
        this.mDistance = distance;
    }

    float getLastX() {
        return mLastX;
    }

    int getScrollerMsg() {
        return mScrollerMsg;
    }

    float getCurX() {
        return mCurX;
    }

    float getCurY() {
        return mCurY;
    }

    SlideScroller getSlideScroller() {
        return mSlideScroller;
    }

    GestureDetector getGestureDetector() {
        return mGestDetector;
    }

    QuickActionView.TouchListener getTouchListener() {
        return mTouchListener;
    }

    void setLastX(final float lastX) {
        this.mLastX = lastX;
    }

    void setCurX(final float curX) {
        this.mCurX = curX;
    }

    void setCurY(final float curY) {
        this.mCurY = curY;
    }

    void setScrollerMsg(final int scrollerMsg) {
        this.mScrollerMsg = scrollerMsg;
    }

    void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public QuickActionView.ClickListener getClickListener() {
        return mClickListener;
    }
}
