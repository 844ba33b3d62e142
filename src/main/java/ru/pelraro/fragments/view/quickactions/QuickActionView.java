package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import gmail.google.mail.app.R;
import ru.pelraro.fragments.MailList;
import ru.pelraro.view.slide.SlideScroller;

/**
 * A list row that a horizontal swipe slides to the left, revealing its quick action buttons on
 * the right. Child 0 is the row's content, child 1 the {@link QuickActionLayout}. How far the row
 * is open lives in a {@link QuickActionState} per item, so a recycled view shows each item as it
 * was left. A swipe past half the buttons' width (or a fling) opens the row; otherwise it closes.
 * Clicking an action closes the row, then runs the action.
 */
public class QuickActionView extends FrameLayout {

    /**
     * Told when the row's actions open and close.
     */
    public interface ActionsStateListener {
        void onActionsOpened();

        void onActionsClosed();
    }

    private static final int MSG_NONE = -1;
    private static final int MSG_CLOSE = 0;
    private static final int MSG_OPEN = 1;

    private final int mTouchSlop;
    private QuickActionState mState;
    private ActionsStateListener mActionsStateListener;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private int mDownDistance;
    private boolean mOpened;

    public QuickActionView(Context context) {
        this(context, null);
    }

    public QuickActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mState = new QuickActionState(context);
    }

    /**
     * A button view for the actions' pool.
     */
    public View getActionView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.quick_action_button, this, false);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof QuickActionLayout) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END);
        }
        super.addView(child, index, params);
    }

    public void setActionsStateListener(ActionsStateListener listener) {
        mActionsStateListener = listener;
    }

    public void setActions(QuickActionSource source) {
        QuickActionLayout layout = getActionsLayout();
        if (layout != null) {
            layout.bind(source, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taken at click time: setState, which follows setActions, binds the row's state.
                    getClickListener().onClick(v);
                }
            });
        }
    }

    /**
     * Binds the row to its item's state and shows it as open as the state says.
     */
    public void setState(QuickActionState state) {
        if (mState != null) {
            mState.getTouchListener().attach(null);
            mState.getClickListener().attach(null);
        }
        mState = state;
        state.getTouchListener().attach(this);
        state.getClickListener().attach(this);
        mOpened = state.getDistance() > 0;
        applyDistance(state.getDistance());
        if (!state.getSlideScroller().isFinished()) {
            postInvalidateOnAnimation();
        }
    }

    public SlideScroller getSlideScroller() {
        return mState.getSlideScroller();
    }

    public GestureDetector getGestureDetector() {
        return mState.getGestureDetector();
    }

    public TouchListener getTouchListener() {
        return mState.getTouchListener();
    }

    public ClickListener getClickListener() {
        return mState.getClickListener();
    }

    public void closeActions() {
        settle(false);
    }

    private QuickActionLayout getActionsLayout() {
        return getChildCount() > 1 && getChildAt(1) instanceof QuickActionLayout ? (QuickActionLayout) getChildAt(1) : null;
    }

    private int getActionsWidth() {
        QuickActionLayout layout = getActionsLayout();
        return layout == null ? 0 : layout.getWidth();
    }

    private boolean canSwipe() {
        ViewParent parent = getParent();
        return getActionsLayout() != null && (!(parent instanceof MailList) || ((MailList) parent).isSwipeAllowed());
    }

    private void applyDistance(int distance) {
        int width = getActionsWidth();
        int clamped = Math.max(0, Math.min(distance, width));
        mState.setDistance(clamped);
        if (getChildCount() > 0) {
            getChildAt(0).setTranslationX(-clamped);
        }
        QuickActionLayout layout = getActionsLayout();
        if (layout != null) {
            layout.setTranslationX(width - clamped);
        }
        mState.setScrolling(clamped > 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mState != null) {
            applyDistance(mOpened ? getActionsWidth() : mState.getDistance());
        }
    }

    /**
     * An open row slides itself shut to the right, so a container leaves it that drag.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return direction < 0 ? mState.getDistance() > 0 : super.canScrollHorizontally(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!canSwipe()) {
            return false;
        }
        getGestureDetector().onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isHorizontalDrag(event)) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canSwipe()) {
            return super.onTouchEvent(event);
        }
        boolean handled = getGestureDetector().onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && isHorizontalDrag(event)) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging) {
                    mState.setLastX(mState.getCurX());
                    mState.setCurX(event.getX());
                    mState.setCurY(event.getY());
                    applyDistance(mDownDistance + Math.round(mDownX - event.getX()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    if (mState.getScrollerMsg() == MSG_NONE || mState.getSlideScroller().isFinished()) {
                        settle(mState.getDistance() > getActionsWidth() / 2);
                    }
                } else if (!handled && event.getActionMasked() == MotionEvent.ACTION_UP && mState.getDistance() > 0) {
                    closeActions();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void startTouch(MotionEvent event) {
        mDragging = false;
        mDownX = event.getX();
        mDownY = event.getY();
        mDownDistance = mState.getDistance();
        mState.setCurX(mDownX);
        mState.setCurY(mDownY);
        mState.setLastX(mDownX);
        mState.getSlideScroller().forceFinished(true);
    }

    private boolean isHorizontalDrag(MotionEvent event) {
        float dx = Math.abs(event.getX() - mDownX);
        float dy = Math.abs(event.getY() - mDownY);
        return dx > mTouchSlop && dx > dy;
    }

    /**
     * Animates the row fully open or closed, and tells the listener when its state changes.
     */
    void settle(boolean open) {
        int target = open ? getActionsWidth() : 0;
        int from = mState.getDistance();
        mState.setScrollerMsg(open ? MSG_OPEN : MSG_CLOSE);
        mState.getSlideScroller().startScroll(from, 0, target - from, 0);
        postInvalidateOnAnimation();
        if (open != mOpened) {
            mOpened = open;
            if (mActionsStateListener != null) {
                if (open) {
                    mActionsStateListener.onActionsOpened();
                } else {
                    mActionsStateListener.onActionsClosed();
                }
            }
        }
    }

    @Override
    public void computeScroll() {
        SlideScroller scroller = mState.getSlideScroller();
        if (scroller.computeScrollOffset()) {
            applyDistance(scroller.getCurrX());
            if (scroller.isFinished()) {
                mState.setScrollerMsg(MSG_NONE);
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Opens or closes the row on a horizontal fling.
     */
    public static class TouchListener extends GestureDetector.SimpleOnGestureListener {

        private QuickActionView mView;

        void attach(QuickActionView view) {
            mView = view;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mView != null && Math.abs(velocityX) > Math.abs(velocityY)) {
                mView.settle(velocityX < 0);
                return true;
            }
            return false;
        }
    }

    /**
     * Click listener of the action buttons: closes the row, then runs the action kept in the
     * button's tag.
     */
    public static class ClickListener implements View.OnClickListener {

        private QuickActionView mView;

        void attach(QuickActionView view) {
            mView = view;
        }

        @Override
        public void onClick(View v) {
            if (mView != null) {
                mView.closeActions();
            }
            Object action = v.getTag();
            if (action instanceof View.OnClickListener) {
                ((View.OnClickListener) action).onClick(v);
            }
        }
    }
}
