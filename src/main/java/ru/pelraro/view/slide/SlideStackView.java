package ru.pelraro.view.slide;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import ru.pelraro.util.log.R;

/**
 * A stack of full-size pages, one fragment each, laid over one another: page 0 on top, the last
 * page at the bottom. Sliding the top pages to the right uncovers the pages beneath ("slide
 * forward"); a slid page keeps a strip of itself visible at the right edge
 * (closedSlideVisibilityOffset, and multipleClosedSlideVisibilityOffset more for each further
 * page). The user drags the stack open or shut; a released drag settles on the nearest page, or
 * on the next one in the direction of a fling.
 * <p>
 * Each page may have a background drawn behind it (from the adapter, or set later), a shadow at
 * its left edge while it is slid, and a shadow at its right edge. A page beneath the top one sits
 * shifted left by its adapter offset until it is uncovered.
 */
public class SlideStackView extends ViewGroup {

    private static final int UNIT = 1000;
    private static final int SETTLE_DURATION = 250;
    private static final int MIN_FLING_VELOCITY_DP = 400;

    private final SlideScroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mClosedVisibilityOffset;
    private final int mMultipleClosedVisibilityOffset;
    private final Drawable mShadow;
    private final Drawable mShadowRight;
    private final boolean mLastSlideTransition;
    private final boolean mDrawShadowForLastSlide;
    private final boolean mDrawShadowForFirstSlide;
    private final int mTouchExtension;

    private SlideFragmentAdapter mAdapter;
    private final SparseArray<Object> mPages = new SparseArray<>();
    private final SparseArray<Drawable> mBackgrounds = new SparseArray<>();
    private OnStackChangeListener mListener;
    private SlideCondition mSlideCondition;

    /** How far the stack is open: UNIT per slid page. */
    private int mScrollPos;
    private int mCurrentItem;

    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private VelocityTracker mVelocityTracker;

    private final Rect mTmpRect = new Rect();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }
    };

    /**
     * Told how far the stack is open and which page it settled on.
     */
    public interface OnStackChangeListener {
        /**
         * @param position             the page being uncovered, counted from 0
         * @param positionOffset       how far the slide above it has moved, from 0 to 1
         * @param positionOffsetPixels the same in pixels
         */
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);
    }

    /**
     * Asked before the stack takes a drag: a screen may hold the stack still.
     */
    public interface SlideCondition {
        boolean canSlide();
    }

    public SlideStackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideStackView, 0, 0);
        try {
            mClosedVisibilityOffset = a.getDimensionPixelSize(R.styleable.SlideStackView_closedSlideVisibilityOffset,
                    Math.round(56 * density));
            mMultipleClosedVisibilityOffset = a.getDimensionPixelSize(
                    R.styleable.SlideStackView_multipleClosedSlideVisibilityOffset, Math.round(16 * density));
            mShadow = a.getDrawable(R.styleable.SlideStackView_shadow);
            mShadowRight = a.getDrawable(R.styleable.SlideStackView_shadowRight);
            mLastSlideTransition = a.getBoolean(R.styleable.SlideStackView_lastSlideTransition, true);
            mDrawShadowForLastSlide = a.getBoolean(R.styleable.SlideStackView_drawShadowForLastSlide, true);
            mDrawShadowForFirstSlide = a.getBoolean(R.styleable.SlideStackView_drawShadowForFirstSlide, true);
            mTouchExtension = a.getDimensionPixelSize(R.styleable.SlideStackView_touchExtension, Math.round(24 * density));
        } finally {
            a.recycle();
        }
        mScroller = new SlideScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = Math.round(MIN_FLING_VELOCITY_DP * density);
        setWillNotDraw(false);
    }

    // ---------------------------------------------------------------- pages

    public void setAdapter(SlideFragmentAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerObserver(mObserver);
            populate();
        }
    }

    /**
     * Creates the page fragments, the bottom page first, so that their views stack in drawing
     * order: the last child is page 0.
     */
    private void populate() {
        if (mAdapter == null) {
            return;
        }
        mAdapter.startUpdate(this);
        for (int position = mAdapter.getCount() - 1; position >= 0; position--) {
            if (mPages.get(position) == null) {
                mPages.put(position, mAdapter.instantiateItem(this, position));
            }
        }
        mAdapter.finishUpdate(this);
        mCurrentItem = Math.min(mCurrentItem, getMaxItem());
        mScrollPos = mCurrentItem * UNIT;
        requestLayout();
        invalidate();
    }

    public void setOnSlideListener(OnStackChangeListener listener) {
        mListener = listener;
    }

    public void setSlideCondition(SlideCondition condition) {
        mSlideCondition = condition;
    }

    private boolean canSlide() {
        return mSlideCondition == null || mSlideCondition.canSlide();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    private int getPageCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    private int getMaxItem() {
        int max = getPageCount() - 1;
        return mLastSlideTransition ? Math.max(0, max) : Math.max(0, max - 1);
    }

    public void setItemBackground(int position, Drawable background) {
        mBackgrounds.put(position, background);
        invalidate();
    }

    private Drawable getItemBackground(int position) {
        Drawable background = mBackgrounds.get(position);
        if (background == null && mAdapter != null && mBackgrounds.indexOfKey(position) < 0) {
            background = mAdapter.getItemBackground(position);
            mBackgrounds.put(position, background);
        }
        return background;
    }

    /**
     * Uncovers the next page.
     */
    public void slideForward(boolean animate) {
        setCurrentItem(mCurrentItem + 1, animate);
    }

    /**
     * Covers the page last uncovered.
     */
    public void slideBack(boolean animate) {
        setCurrentItem(mCurrentItem - 1, animate);
    }

    /**
     * The page is current, for getCurrentItem and the listener, when it is asked for, as a
     * pager's; an animated slide to it follows.
     */
    public void setCurrentItem(int item, boolean animate) {
        int target = Math.max(0, Math.min(item, getMaxItem()));
        mCurrentItem = target;
        if (animate && getWidth() > 0) {
            mScroller.abortAnimation();
            mScroller.startScroll(mScrollPos, 0, target * UNIT - mScrollPos, 0, SETTLE_DURATION);
            postInvalidateOnAnimation();
        } else {
            setScrollPos(target * UNIT);
        }
        if (mListener != null) {
            mListener.onPageSelected(target);
        }
    }

    // ---------------------------------------------------------------- geometry

    /**
     * The page a child shows.
     */
    private int getPosition(View child) {
        Object tag = child.getTag(R.id.slide_stack_view_info);
        if (tag instanceof Integer) {
            return (Integer) tag;
        }
        for (int i = 0; i < mPages.size(); i++) {
            Object page = mPages.valueAt(i);
            if (page instanceof Fragment && ((Fragment) page).getView() == child) {
                child.setTag(R.id.slide_stack_view_info, mPages.keyAt(i));
                return mPages.keyAt(i);
            }
        }
        // the fragment views are added bottom page first
        return getChildCount() - 1 - indexOfChild(child);
    }

    /**
     * How far a page travels when the page beneath it is uncovered.
     */
    private int getTravel(int position) {
        int deeper = Math.max(0, getPageCount() - 2 - position);
        return Math.max(0, getWidth() - mClosedVisibilityOffset - deeper * mMultipleClosedVisibilityOffset);
    }

    private int getPageLeft(int position) {
        float progress = mScrollPos / (float) UNIT;
        int left = Math.round(getTravel(position) * clamp(progress - position));
        if (position > 0 && mAdapter != null) {
            float uncovered = clamp(progress - (position - 1));
            left -= Math.round(mAdapter.getItemOffset(position) * (1 - uncovered));
        }
        return left;
    }

    /**
     * Where a child is drawn, in this view's coordinates.
     */
    protected Rect getChildRect(View child) {
        return new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutPages();
    }

    private void layoutPages() {
        int height = getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = getPageLeft(getPosition(child));
            child.layout(left, 0, left + child.getMeasuredWidth(), height);
        }
    }

    private void setScrollPos(int scrollPos) {
        int max = getMaxItem() * UNIT;
        mScrollPos = Math.max(0, Math.min(scrollPos, max));
        layoutPages();
        invalidate();
        dispatchScrolled();
    }

    private void dispatchScrolled() {
        if (mListener == null) {
            return;
        }
        int position = mScrollPos / UNIT;
        float offset = (mScrollPos - position * UNIT) / (float) UNIT;
        mListener.onPageScrolled(position, offset, Math.round(offset * getTravel(position)));
    }

    @Override
    public void computeScroll() {
        if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
            setScrollPos(mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    // ---------------------------------------------------------------- drawing

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            Rect margin = getChildRect(child);
            drawChildBackground(canvas, i, margin);
            drawChild(canvas, child, getDrawingTime());
            drawShadows(canvas, child);
        }
    }

    /**
     * Draws the background of a page into the given part of the view.
     */
    protected void drawChildBackground(Canvas canvas, int childIndex, Rect margin) {
        Drawable background = getItemBackground(getPosition(getChildAt(childIndex)));
        if (background != null && !margin.isEmpty()) {
            background.setBounds(margin);
            background.draw(canvas);
        }
    }

    private void drawShadows(Canvas canvas, View child) {
        int position = getPosition(child);
        boolean first = position == 0;
        boolean last = position == getPageCount() - 1;
        if ((first && !mDrawShadowForFirstSlide) || (last && !mDrawShadowForLastSlide)) {
            return;
        }
        if (mShadow != null && child.getLeft() > 0) {
            mTmpRect.set(child.getLeft() - mShadow.getIntrinsicWidth(), child.getTop(), child.getLeft(), child.getBottom());
            mShadow.setBounds(mTmpRect);
            mShadow.draw(canvas);
        }
        if (mShadowRight != null && child.getRight() < getWidth()) {
            mTmpRect.set(child.getRight(), child.getTop(), child.getRight() + mShadowRight.getIntrinsicWidth(), child.getBottom());
            mShadowRight.setBounds(mTmpRect);
            mShadowRight.draw(canvas);
        }
    }

    // ---------------------------------------------------------------- touch

    /**
     * Whether a page's content can scroll itself in the drag direction, so the drag is left to it.
     */
    protected boolean canScroll(View view, boolean right, int delta) {
        return view.canScrollHorizontally(right ? -delta : delta);
    }

    private View getTopChild() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                    mDragging = true;
                }
                // a tap on the strip of a slid page closes the stack
                return mCurrentItem > 0 && isOnSlidStrip(ev.getX());
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && canSlide()) {
                    View top = getTopChild();
                    boolean right = dx > 0;
                    // closed, the stack can only open to the right, unless a view under the finger scrolls that way
                    if (mCurrentItem > 0 || right && (top == null || !canScrollUnder(top, (int) dx, ev.getX(), ev.getY()))) {
                        mDragging = true;
                        mLastX = ev.getX();
                    }
                }
                return mDragging;
            default:
                return mDragging;
        }
    }

    /**
     * Whether the view, or a view in it under the point, can scroll itself in a rightward drag.
     */
    private boolean canScrollUnder(View view, int dx, float x, float y) {
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View child = ((ViewGroup) view).getChildAt(i);
            float childX = x + view.getScrollX() - child.getLeft();
            float childY = y + view.getScrollY() - child.getTop();
            if (childX >= 0 && childX < child.getWidth() && childY >= 0 && childY < child.getHeight()
                    && canScrollUnder(child, dx, childX, childY)) {
                return true;
            }
        }
        return canScroll(view, true, dx);
    }

    private boolean isOnSlidStrip(float x) {
        View top = getTopChild();
        return top != null && x >= top.getLeft() - mTouchExtension;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop && canSlide()) {
                    mDragging = true;
                }
                if (mDragging) {
                    float dx = ev.getX() - mLastX;
                    mLastX = ev.getX();
                    int travel = Math.max(1, getTravel(Math.min(mScrollPos / UNIT, Math.max(0, getPageCount() - 2))));
                    setScrollPos(mScrollPos + Math.round(dx * UNIT / travel));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    settle(mVelocityTracker.getXVelocity());
                } else if (mCurrentItem > 0 && isOnSlidStrip(ev.getX())) {
                    slideBack(true);
                }
                endDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    settle(0);
                }
                endDrag();
                return true;
            default:
                return true;
        }
    }

    private void settle(float velocityX) {
        int target;
        if (Math.abs(velocityX) > mMinFlingVelocity) {
            target = velocityX > 0 ? (int) Math.ceil(mScrollPos / (float) UNIT) : mScrollPos / UNIT;
        } else {
            target = Math.round(mScrollPos / (float) UNIT);
        }
        setCurrentItem(target, true);
    }

    private void endDrag() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

}
