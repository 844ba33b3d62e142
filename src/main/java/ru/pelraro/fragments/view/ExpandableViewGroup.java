/*
 * Reveals its one child by sliding it down from above, keeping the child's bottom edge at an
 * offset equal to expandedFraction times the child's height. Drags go through the GestureDetector
 * into scrollBy, which clamps the offset between 0 and the child height. Flings and the public
 * animation calls start the MailMessageScroller, which is given this view as its listener, so
 * animated positions come back through onScrollTo into scrollTo. When a touch ends or an animation
 * finishes, settle snaps a partial position open or shut around 40% of the expanded offset.
 * Progress listeners are told offset divided by expanded offset, capped at 1, on every layout and
 * every real move.
 */
package ru.pelraro.fragments.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.nobu_games.android.view.web.MailMessageScroller;

import java.util.ArrayList;
import java.util.List;

public class ExpandableViewGroup extends ViewGroup implements MailMessageScroller.ScrollingListener {

    public interface ProgressListener {
        void onProgress(float progress);
    }

    /**
     * Listeners are called in the order they were added, on layout and whenever scrollBy actually
     * moves the child.
     */
    private List<ProgressListener> listeners = new ArrayList<ProgressListener>();
    private View childView;

    private final GestureDetector gestureDetector;
    private final MailMessageScroller scroller;
    /**
     * The reveal state from which every offset is derived, kept as a fraction of child height so a
     * resized child keeps its relative position; scrollBy keeps it within 0..1 and expand sets it
     * to 1.
     */
    private double expandedFraction = 0;
    /**
     * Window attachment as reported by the lifecycle callbacks, read by isAttachedCompat only
     * below KitKat.
     */
    private boolean attached = false;

    public ExpandableViewGroup(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        gestureDetector = new GestureDetector(context, new GestureHandler());
        scroller = new MailMessageScroller(context, this);
    }

    public ExpandableViewGroup(Context context) {
        this(context, null);
    }

    public ExpandableViewGroup(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // The count is checked after super.addView, so the child is already attached when the
        // exception is raised; childView always points at the child added last.
        if (getChildCount() > 2) {
            throw new IllegalStateException("only one child is valid for ExpandableViewGroup");
        }
        childView = child;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        // The measured height is floored at 1 pixel, and that value is also the height limit
        // handed to the child.
        int height = Math.max(1, getMeasuredHeight());
        setMeasuredDimension(width, height);

        // The child may be no wider than this view, while an UNSPECIFIED height lets it measure
        // its full natural height, which can exceed this view's height.
        int contentSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int expandSpec =  MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);
        childView.measure(contentSpec, expandSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int currentOffset = getCurrentOffset();
        // The child sits above the offset line: with fraction 0.5 and child height 400, the offset
        // is 200, so the child spans top -200 to bottom 200.
        childView.layout(l, currentOffset - childView.getMeasuredHeight(), r, currentOffset);
        notifyListeners();
        // With no animation running, a relayout snaps any partial position open or shut.
        if (scroller.isFinished()) {
            settle();
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Turns an absolute y into a relative move so that all clamping and notification stay in
        // scrollBy; x is ignored.
        int currentOffset = getCurrentOffset();
        scrollBy(0, y - currentOffset);
    }

    @Override
    public void scrollBy(int x, int y) {
        int offset = getCurrentOffset() + y;
        // Clamp example with child height 400: current offset 350 plus 100 gives 450, which is cut
        // to 400, so the fraction becomes 1.0.
        if (offset < 0) {
            offset = 0;
        } else if (offset > getChildHeight()) {
            offset = getChildHeight();
        }

        expandedFraction = offset / (1.0 * getChildHeight());
        // Converts the bottom-edge offset into the child's top coordinate.
        offset = offset - childView.getMeasuredHeight();

        // Listeners and redraw fire only on a real change, so repeated drags past a clamp stay
        // silent.
        if (childView.getTop() != offset) {
            childView.offsetTopAndBottom(offset - childView.getTop());
            notifyListeners();
            invalidate();
        }
    }

    private int getChildHeight() {
        // Uses the laid-out height, so before the first layout this is 0 and every offset is 0.
        return childView.getHeight();
    }

    private void notifyListeners() {
        for (ProgressListener listener : listeners) {
            // The offset can reach the full child height but expanded offset is capped at this
            // view's height, so a ratio above 1 is possible: child 600, view 400, offset 500 gives
            // 1.25, reported as 1.
            listener.onProgress(Math.min(1.0f, getCurrentOffset() / 1.0f / getExpandedOffset()));
        }
    }

    public boolean isFullyExpanded() {
        // True once the offset reaches this view's height, even when a taller child is not
        // entirely shown.
        return getCurrentOffset() >= getExpandedOffset();
    }

    public void expand() {
        // Jumps straight to fraction 1 and moves the child directly, with no animation and no
        // listener call.
        expandedFraction = 1;
        childView.setTop(getCurrentOffset() - childView.getMeasuredHeight());
        childView.setBottom(getCurrentOffset());
    }

    public void collapse() {
        scroller.startScroll(0, getCurrentOffset(), 0, getChildHeight() - getCurrentOffset());
    }

    public void show() {
        int currentOffset = getCurrentOffset();
        scroller.startScroll(0, currentOffset, 0, 0 - currentOffset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A new touch stops any running animation so the finger takes over from it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !scroller.isFinished()) {
            scroller.abortAnimation();
        }
        // A down event is not intercepted; only a down at or above the offset reaches the
        // detector, which gives it a starting point. Later events are taken over once the detector
        // reports a scroll or fling.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN && event.getY() > getCurrentOffset() ? false
                : gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Claims the gesture only when the down lands inside the revealed part of the child;
            // returning false here stops further events of that gesture.
            result = event.getY() < expandedFraction * getChildHeight();
        } else {
            result = gestureDetector.onTouchEvent(event);
            // An up or cancel that the detector did not consume as a fling or scroll snaps the
            // current position.
            if (!result) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        settle();
                        break;
                }
            }
        }
        return result;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @SuppressLint ("NewApi")
    private boolean isAttachedCompat() {
        // API 19 and above ask the platform; older versions fall back to the flag kept by the
        // attach callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return isAttachedToWindow();
        } else {
            return attached;
        }
    }
    @Override
    public void onScrollTo(int dx, int dy) {
        // ignore scroller callbacks while detached from the window
        if (isAttachedCompat()) {
            // The scroller's y is treated as an absolute offset and clamped by scrollBy.
            scrollTo(dx, dy);
            // On the final step settle may start another animation; it acts only on offsets
            // strictly inside the partial ranges, so animations ending at 0 or the expanded offset
            // stop there.
            if (scroller.isFinished()) {
                settle();
            }
        }
    }

    private  int getCurrentOffset() {
        return (int)Math.round(expandedFraction * getChildHeight());
    }

    private void settle() {
        int currentOffset = getCurrentOffset();
        // With expanded offset 500: offset 250 snaps open to 500, offset 150 snaps shut to 0, and
        // 0, 200 and 500 start nothing.
        if (shouldSnapOpen(currentOffset, getExpandedOffset())) {
            scroller.startScroll(0, currentOffset, 0, getExpandedOffset() - currentOffset);
        } else if (shouldSnapClosed(currentOffset, getExpandedOffset())) {
            scroller.startScroll(0, currentOffset, 0, 0 - currentOffset);
        }
    }

    private int getExpandedOffset() {
        // The smaller of child height and this view's height, so snapping open never targets more
        // than this view can show.
        return getChildHeight() > getHeight() ? getHeight() : getChildHeight();
    }

    private boolean shouldSnapOpen(int offset, int expandedOffset) {
        // Both bounds are strict, so an offset of exactly 40% matches neither rule and stays where
        // it is.
        return 0.4 * expandedOffset < offset && offset < expandedOffset;
    }

    private boolean shouldSnapClosed(int offset, int expandedOffset) {
        return offset > 0 && offset < 0.4 * expandedOffset;
    }

    public void addProgressListener(ProgressListener listener) {
        listeners.add(listener);
    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // The detector reports the distance as previous position minus current, so it is
            // negated: dragging down gives a negative dy and opens further.
            scrollBy(Math.round(dx), -Math.round(dy));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // Here dy is a velocity, and a positive value means moving down, toward open.
            boolean expandedDirection = dy > 0;
            int predictedEndOffset = predictFlingEnd(dy);
            int currentOffset = getCurrentOffset();

            // Snaps only when the predicted stop lies in a partial range and the fling goes the
            // same way; otherwise it falls through to a free fling.
            if (shouldSnapOpen(predictedEndOffset, getExpandedOffset()) && expandedDirection) {
                int expandedOffset = getExpandedOffset();
                scroller.startScroll(0, currentOffset, 0, expandedOffset - currentOffset);
            } else if (shouldSnapClosed(predictedEndOffset, getExpandedOffset()) && !expandedDirection) {
                scroller.startScroll(0, currentOffset, 0, 0 - currentOffset);
            } else {
                // The fling limits are unbounded; scrollBy clamps each step, and settle runs when
                // the fling ends.
                scroller.fling(0, currentOffset, 0, Math.round(dy), 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
            }
            return true;
        }

        private int predictFlingEnd(float velocity) {
            float deceleration = scroller.getDefaultDeceleration();
            // Stopping distance is v²/(2a): velocity 1000 with deceleration 2000 gives 250, added
            // for a downward fling and subtracted for an upward one.
            float distance = velocity * velocity / (2 * deceleration);
            int currentOffset = getCurrentOffset();
            return currentOffset + Math.round(velocity > 0 ? distance : -distance);
        }
    }
}
