/*
 * Turns a mostly horizontal drag across this container's single child into drag selection of
 * items. onInterceptTouchEvent follows each gesture from ACTION_DOWN and gives it up when a nested
 * view can still scroll horizontally under the finger or when the move is vertical past the touch
 * slop. Once a horizontal move passes the slop, it captures the gesture and picks SELECT or
 * DESELECT from the item under the finger. onTouchEvent then applies that action once to each new
 * item id the finger reaches, using the ItemSelector from setItemSelector to map coordinates to
 * ids. The gesture state fields are shared by both methods and reset on up or cancel.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Container for multiselect grid.
 * <p/>
 * Handles touch event for all multi-select functionality.
 */
@LogConfig(logLevel = Level.V, logTag = "MultiSelectViewGroup")
public class MultiSelectViewGroup extends ViewGroup {

    /**
     * Distance in pixels a pointer must move from the down point before the gesture counts as a
     * horizontal drag or a vertical scroll; ViewConfiguration scales it for the display.
     */
    private final int touchSlop;

    /**
     * Down point in this view's coordinates; every MOVE delta is measured against downX and downY.
     */
    private float downX;

    private float downY;

    /**
     * Id of the tracked pointer; ids are stored instead of indices because indices shift as other
     * pointers go down or up. The move branch skips tracking when it equals -1.
     */
    private int activePointerId;

    /**
     * True once this gesture was captured for drag selection; later events are intercepted without
     * re-checking.
     */
    private boolean dragging;

    /**
     * True once the gesture was left to a scrollable child or a vertical scroll; later events in
     * the gesture are not intercepted.
     */
    private boolean interceptCancelled;

    /**
     * Action applied to items the finger passes over; it is NONE outside a drag.
     */
    private SelectAction pendingAction = SelectAction.NONE;

    /**
     * Id of the last item the action was applied to, so each item is acted on once per pass; set
     * to -1 on up or cancel.
     */
    private long lastItemId;

    private ItemSelector selector;

    public MultiSelectViewGroup(Context context) {
        this(context, null);
    }

    public MultiSelectViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public MultiSelectViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without a selector or a child there is nothing to select, so touches pass through.
        if (selector == null || getChildCount() == 0) {
            return false;
        }
        final int actionMasked = MotionEventCompat.getActionMasked(ev);

        switch (actionMasked) {
            // End of gesture: clear the flags so the next ACTION_DOWN starts fresh, and never
            // intercept the final event.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragging = false;
                interceptCancelled = false;
                pendingAction = SelectAction.NONE;
                return false;
        }

        // Decisions made earlier in a gesture stick until up or cancel: a drag keeps being
        // intercepted, and a cancelled gesture stays with the children.
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            // if we already in that state motion should be handled by onTouchEvent
            if (dragging) {
                return true;
            } else if (interceptCancelled) {
                return false;
            }
        }

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN: {
                // Record the start point and pointer, and clear flags that may remain from a
                // gesture that never delivered up or cancel here.
                downX = ev.getX();
                downY = ev.getY();
                activePointerId = MotionEventCompat.getPointerId(ev, MotionEventCompat.getActionIndex(ev));
                dragging = false;
                interceptCancelled = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (activePointerId != -1) {
                    final int pointIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                    final float newX = MotionEventCompat.getX(ev, pointIndex);
                    final float xDiff = newX - downX;
                    final float absDx = Math.abs(xDiff);
                    final float newY = MotionEventCompat.getY(ev, pointIndex);
                    final float absDy = Math.abs(newY - downY);
                    // A nested view under the finger that can scroll with this move takes the
                    // gesture. For example, a 20 px move to the right passes xDiff = 20, and
                    // canScrollView hands -20 to ScrollHelper.canScrollHorizontally.
                    if (xDiff != 0 && canScrollRecursively(this, false, (int) xDiff, (int) newX, (int) newY)) {
                        cancelSelection();
                        return false;
                    }
                    // a mostly horizontal move beyond the touch slop starts drag selection
                    if (absDx > touchSlop && 0.4f * absDx > absDy) {
                        dragging = true;
                        // The item under the finger when the drag starts fixes the action for the
                        // whole drag: a selected item makes it a deselect sweep, and anything
                        // else, including empty space, makes it a select sweep.
                        pendingAction = selectActionAt(newX, newY);
                    } else if (absDy > touchSlop) {
                        cancelSelection();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                updateActivePointer(ev);
                break;
        }
        // Returning true takes the rest of the gesture from the child, so onTouchEvent receives it
        // from here on.
        return dragging;
    }

    /**
     * Marks the gesture as belonging to the children for the rest of its events and drops any
     * pending action.
     */
    private void cancelSelection() {
        interceptCancelled = true;
        pendingAction = SelectAction.NONE;
    }

    /**
     * Check if there is a scrollable view in hierarchy that can be scrolled
     *
     * @param v           view
     * @param checkV      flag indicates to skip initial view; flag always true for nested views
     * @param dx          delta in X axies
     * @param x           starting X coordinate
     * @param y           starting Y coordinate
     * @return true if some scrollable view can be scrolled false otherwise
     */
    protected boolean canScrollRecursively(View v, boolean checkV, int dx, int x, int y) {
        // Children are tested topmost first, in reverse index order. The point is shifted by this
        // group's scroll and into the child's coordinates before recursing: x = 50 in a group
        // scrolled by 100 hits a child spanning 120 to 200 and recurses with x = 30.
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();
            for (int i = count - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScrollRecursively(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        // Reached when no child under the point can scroll. With the default canScrollView, the
        // root call (checkV false) never counts this container itself.
        return canScrollView(v, checkV, dx);
    }

    /**
     * When the tracked pointer lifts, tracking moves to pointer index 0, or to index 1 if index 0
     * was the one lifting. downX and downY keep the original down point.
     */
    private void updateActivePointer(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        if (MotionEventCompat.getPointerId(ev, pointerIndex) == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
        }
    }

    /**
     * Check view if it can be scrolled. Override for views that are not derived from framework classes
     *
     * @param v      view
     * @param checkV checkV flag indicates to skip initial view; flag always true for nested views
     * @param dx     horizontal scroll
     * @return {@code true} if view can be scrolled false otherwise
     */
    protected boolean canScrollView(View v, boolean checkV, int dx) {
        // The root view is skipped through checkV, and the sign of dx is flipped before asking
        // ScrollHelper.
        return checkV && ScrollHelper.canScrollHorizontally(v, -dx);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Same early exit as interception, so no action is applied without a selector or child.
        if (selector == null || getChildCount() == 0) {
            return false;
        }
        final int actionMasked = MotionEventCompat.getActionMasked(event);
        switch (actionMasked) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Resetting lastItemId to -1 lets the next drag act on its first item, even if it
                // is the same one.
                pendingAction = SelectAction.NONE;
                lastItemId = -1;
                return super.onTouchEvent(event);
            }
        }
        // Each other event applies the pending action when the pointer is over an item different
        // from the last one. An event over no item (-1) keeps lastItemId, so crossing a gap and
        // returning to the same item does not act twice.
        long itemId = eventItemId(event);
        if (isNewItem(itemId)) {
            lastItemId = itemId;
            pendingAction.impl(selector, lastItemId);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Takes the pointer at the event's action index and removes the padding, the same shift
     * selectActionAt uses, so ids come in the child's coordinates.
     */
    private long eventItemId(MotionEvent event) {
        assert selector != null;
        int itemIndex = MotionEventCompat.getActionIndex(event);
        float x = MotionEventCompat.getX(event, itemIndex);
        float y = MotionEventCompat.getY(event, itemIndex);
        return selector.itemIdAt(x - getPaddingLeft(), y - getPaddingTop());
    }

    /**
     * -1 means no item and never counts as new.
     */
    private boolean isNewItem(long newItemId) {
        return newItemId != -1 && lastItemId != newItemId;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This view takes the spec size, or 0 when a spec is unspecified, and passes the same
        // specs unchanged to child 0.
        setMeasuredDimension(
                getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec)
        );
        if (getChildCount() != 0) {
            getChildAt(0).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only child 0 is laid out, at the left and top padding offset; its extent comes from this
        // view's width, height and padding.
        if (getChildCount() != 0) {
            View child = getChildAt(0);
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            child.layout(paddingLeft, paddingTop, r - l + paddingLeft - getPaddingRight(), b - t + paddingTop - getPaddingBottom());
        }
    }

    /**
     * Every addView overload calls ensureSingleChild first, so adding a second child throws
     * IllegalStateException. Measurement, layout and touch handling use child 0 only.
     */
    @Override
    public void addView(@NonNull View child) {
        ensureSingleChild();
        super.addView(child);
    }

    @Override
    public void addView(@NonNull View child, int index) {
        ensureSingleChild();
        super.addView(child, index);
    }

    @Override
    public void addView(@NonNull View child, int width, int height) {
        ensureSingleChild();
        super.addView(child, width, height);
    }

    @Override
    public void addView(@NonNull View child, ViewGroup.LayoutParams params) {
        ensureSingleChild();
        super.addView(child, params);
    }

    @Override
    public void addView(@NonNull View child, int index, ViewGroup.LayoutParams params) {
        ensureSingleChild();
        super.addView(child, index, params);
    }

    private void ensureSingleChild() {
        if (getChildCount() > 0) {
            throw new IllegalStateException("can't add more than 1 child to this View Group implementations");
        }
    }

    /**
     * Gives DESELECT only when the point lands on an item that is already selected; an unselected
     * item, or no item (-1), gives SELECT.
     */
    private SelectAction selectActionAt(float x, float y) {
        if (selector == null) {
            throw new IllegalArgumentException("Quick selectable interface is null");
        }
        long itemId = selector.itemIdAt(x - getPaddingLeft(), y - getPaddingTop());
        return itemId != -1 ?
                selector.isSelected(itemId) ?
                        SelectAction.DESELECT :
                        SelectAction.SELECT :
                SelectAction.SELECT;
    }

    /**
     * Passing null turns off interception and touch handling here.
     */
    public void setItemSelector(ItemSelector itemSelector) {
        this.selector = itemSelector;
    }

    /**
     * Action applied to the items passed over while drag selecting.
     */
    private enum SelectAction {
        /**
         * SELECT and DESELECT check isSelected first, so passing over an item already in the
         * target state makes no call on the selector.
         */
        SELECT() {
            @Override
            void impl(ItemSelector selectable, long itemId) {
                if (!selectable.isSelected(itemId)) {
                    selectable.selectItem(itemId);
                }
            }
        },
        DESELECT {
            @Override
            void impl(ItemSelector selectable, long itemId) {
                if (selectable.isSelected(itemId)) {
                    selectable.deselectItem(itemId);
                }
            }
        },
        /**
         * NONE marks that no drag is active; applying it throws UnsupportedOperationException.
         */
        NONE {
            @Override
            void impl(ItemSelector selectable, long itemId) {
                throw new UnsupportedOperationException("don't do that");
            }
        };

        abstract void impl(ItemSelector selectable, long itemId);
    }

    /**
     * itemIdAt receives coordinates with this group's padding removed and returns -1 for no item.
     */
    public interface ItemSelector {

        long itemIdAt(float x, float y);

        void selectItem(long id);

        void deselectItem(long id);

        boolean isSelected(long id);

    }

    /**
     * @param <T> Container as descendant of {@link ViewGroup}
     */
    public abstract static class ItemSelectionBase<T extends ViewGroup> implements ItemSelector {

        private final T group;
        /**
         * Pixels trimmed from every side of each child's hit rect, so touches near the edge
         * between items find no item.
         */
        private int hitSlop;

        protected ItemSelectionBase(final T group) {
            this.group = group;
            // 10 dp converted to pixels: at density 2, hitSlop is 20, and a 100 px wide child
            // responds only between 20 and 80 px of its rect.
            hitSlop = Math.round(10.f * group.getContext().getResources().getDisplayMetrics().density);
        }

        @Override
        public long itemIdAt(final float x, final float y) {
            // Children are scanned in index order; the first whose trimmed hit rect contains the
            // point gives the id, and if none does the result is -1.
            long itemId = -1;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (hitTest(x, y, child)) {
                    itemId = getItemId(child);
                    break;
                }
            }
            return itemId;
        }

        private boolean hitTest(float x, float y, View child) {
            // getHitRect is in the group's coordinates, so x and y must be too; they are cut to
            // int before the test.
            Rect rect = new Rect();
            child.getHitRect(rect);
            rect.inset(hitSlop, hitSlop);
            return rect.contains((int) x, (int) y);
        }

        /**
         * Maps a child view of the group to its item id.
         */
        protected abstract long getItemId(View view);

        public T getGroup() {
            return group;
        }
    }

}
