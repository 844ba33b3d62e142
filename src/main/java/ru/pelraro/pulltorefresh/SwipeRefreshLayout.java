package ru.pelraro.pulltorefresh;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AbsListView;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * The SwipeRefreshLayout should be used whenever the user can refresh the contents of a view via a vertical swipe gesture. The activity
 * that instantiates this view should add an OnRefreshListener to be notified whenever the swipe to refresh
 * gesture is completed. The SwipeRefreshLayout will notify the listener each and every time the gesture is completed again;
 * the listener is responsible for correctly determining when to actually initiate a refresh of its content. If the listener
 * determines there should not be a refresh, it must call setRefreshing(false) to cancel any visual indication of a refresh.
 * If an activity wishes to show just the progress animation, it should call setRefreshing(true). To disable the gesture,
 * call setEnabled(false) on the view.
 *
 * This layout should be made the parent of the view that will be refreshed as a result of the gesture and can only support one direct child.
 * This view will also be made the target of the gesture and will be forced to match both the width and the height supplied in this layout.
 */
@LogConfig(logTag = "SwipeRefreshLayout", logLevel = Level.D)
public class SwipeRefreshLayout extends ViewGroup {

    /**
     * Only android:enabled is read, at index 0.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.enabled
    };

    /**
     * Lets property animators drive the progress bar offset; every set triggers a layout.
     */
    public static final Property<SwipeRefreshLayout, Integer> PROGRESS_BAR_TOP_OFFSET = new Property<SwipeRefreshLayout, Integer>(Integer.class, "progressBarTopOffset") {
        @Override
        public Integer get(SwipeRefreshLayout object) {
            return object.getProgressBarTopOffset();
        }

        @Override
        public void set(SwipeRefreshLayout object, Integer value) {
            object.setProgressBarTopOffset(value);
        }
    };

    private int touchSlop;
    private boolean refreshing = false;
    private int animationDuration;
    int childStartTop;

    /**
     * -1 means not yet computed; ensureTarget fills it in once the parent has a nonzero height.
     */
    private float totalDragDistance = -1;

    private MotionEvent initialMotionEvent;
    /**
     * Updated on every handled move. isScrollingToTop therefore compares with the previous move,
     * while yDiff is always measured from the down event.
     */
    private float initialMotionY;
    /**
     * Progress value the shrink animation starts from
     */
    private float animateStartProgress = 0;
    private OnRefreshListener refreshListener;

    View targetView;

    /**
     * While true, touches are ignored until the next ACTION_DOWN clears it.
     */
    private boolean animatingToPosition;
    float currentDragPercent = 0.0F;

    int animationFromOffset;

    private final ProgressDrawable progressDrawable;
    /**
     * Current offset from top of view; in pixels.
     */
    int currentOffset;
    private final DecelerateInterpolator decelerateInterpolator;
    private final AccelerateInterpolator accelerateInterpolator;

    private int progressBarTopOffset = 0;

    private int progressBarSize;

    /**
     * Moves the child from animationFromOffset towards childStartTop
     */
    private final Animation moveToPositionAnimation = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear from animationFromOffset to childStartTop. For example, from 200 to 0 at
            // t=0.5 gives 100. When the two are equal, the target is 0.
            int targetOffset = (animationFromOffset != childStartTop)
                    ? animationFromOffset + (int) ((childStartTop - animationFromOffset) * interpolatedTime)
                    : 0;

            int delta = targetOffset - targetView.getTop();
            int topAfterMove = targetView.getTop() + delta;
            // Clamps the move so the child's top never goes above 0.
            if (topAfterMove < 0) {
                delta -= topAfterMove;
            }

            setTargetOffsetTopAndBottom(delta);
        }
    };

    /**
     * Shrinks progress bar
     */
    private Animation shrinkProgressAnimation = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            progressDrawable.setProgress(animateStartProgress + (0.0F - animateStartProgress) * interpolatedTime);
        }
    };

    private final Animation.AnimationListener resetOffsetListener = new EmptyAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            currentOffset = 0;
        }
    };

    private final Animation.AnimationListener resetProgressListener = new EmptyAnimationListener() {
        public void onAnimationEnd(Animation animation) {
            currentDragPercent = 0.0F;
        }
    };

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration conf = ViewConfiguration.get(context);
        touchSlop = conf.getScaledTouchSlop();

        animationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        setWillNotDraw(false);
        progressDrawable = new ProgressDrawable(this);
        // A 4dp bar height; at density 2.0 this is 8 px.
        progressBarSize = (int) (4 * getResources().getDisplayMetrics().density);
        decelerateInterpolator = new DecelerateInterpolator(2);
        accelerateInterpolator = new AccelerateInterpolator(1.5f);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        setEnabled(a.getBoolean(0, true));
        a.recycle();
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Drops runnables still pending from an earlier attachment, so they cannot animate a
        // reattached view.
        removeCallbacks(scaleDownRunnable);
        removeCallbacks(refreshPositionRunnable);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(refreshPositionRunnable);
        removeCallbacks(scaleDownRunnable);
    }

    private void animateOffsetToPosition(int offset, Animation.AnimationListener listener) {
        animationFromOffset = offset;
        // The same Animation instance is reused; reset() lets it start again from the beginning.
        moveToPositionAnimation.reset();
        moveToPositionAnimation.setDuration(animationDuration);
        moveToPositionAnimation.setAnimationListener(listener);
        moveToPositionAnimation.setInterpolator(decelerateInterpolator);

        targetView.startAnimation(moveToPositionAnimation);
    }

    /**
     * Set the listener to be notified when a refresh is triggered via the swipe
     * gesture.
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * Stores the drag progress and shows it on the progress drawable.
     *
     * @param percent progress from 0 to 1
     */
    private void setDragPercent(float percent) {
        // Zero only clears the field and leaves the drawable's progress as it is.
        if (percent == 0f) {
            currentDragPercent = 0.0f;
        } else {
            currentDragPercent = percent;
            progressDrawable.setProgress(percent);
        }
    }

    /**
     * Notify the widget that refresh state has changed. Do not call this when
     * refresh is triggered by a swipe gesture.
     *
     * @param refreshing Whether or not the view should show refresh progress.
     */
    public void setRefreshing(boolean refreshing) {
        // Unchanged state is a no-op, so repeated calls never restart the drawable.
        if (this.refreshing != refreshing) {
            ensureTarget();
            currentDragPercent = 0.0f;
            this.refreshing = refreshing;
            if (this.refreshing) {
                progressDrawable.start();
            } else {
                progressDrawable.stop();
            }
        }
    }

    /**
     * Set the four colors used in the progress animation. The first color will
     * also be the color of the bar that grows in response to a user swipe
     * gesture.
     *
     * @param colorRes1 Color resource.
     * @param colorRes2 Color resource.
     * @param colorRes3 Color resource.
     * @param colorRes4 Color resource.
     */
    @SuppressWarnings("ResourceAsColor")
    public void setColorSchemeResources(int colorRes1, int colorRes2, int colorRes3,
                                        int colorRes4) {
        ensureTarget();
        final Resources res = getResources();
        int color1 = res.getColor(colorRes1);
        int color2 = res.getColor(colorRes2);
        int color3 = res.getColor(colorRes3);
        int color4 = res.getColor(colorRes4);
        progressDrawable.setColorSchemeColors(color1, color2, color3, color4);
    }

    /**
     * Animates the child back towards childStartTop;
     * currentOffset is reset to 0 when the animation ends
     */
    private final Runnable refreshPositionRunnable = new Runnable() {
        public void run() {
            animatingToPosition = true;
            animateOffsetToPosition(currentOffset + getPaddingTop(), resetOffsetListener);
        }
    };

    /**
     * Shrink drawable to 0 progress and offsets shift to childStartTop
     */
    private final Runnable scaleDownRunnable = new Runnable() {
        public void run() {
            animatingToPosition = true;
            // The shrink starts from the current drag progress and goes to 0.
            animateStartProgress = currentDragPercent;
            shrinkProgressAnimation.setDuration(animationDuration);
            shrinkProgressAnimation.setAnimationListener(resetProgressListener);
            shrinkProgressAnimation.reset();
            shrinkProgressAnimation.setInterpolator(decelerateInterpolator);
            // The shrink runs on this layout, while the offset animation runs on the child.
            startAnimation(shrinkProgressAnimation);

            animateOffsetToPosition(currentOffset + getPaddingTop(), resetOffsetListener);
        }
    };

    private void ensureTarget() {
        // Don't bother getting the parent height if the parent hasn't been
        // laid out yet.
        if (targetView == null) {
            // More than one child throws, except in the layout editor preview.
            if (getChildCount() > 1 && !isInEditMode()) {
                throw new IllegalStateException("SwipeRefreshLayout can host only one direct child");
            }
            targetView = getChildAt(0);
            childStartTop = targetView.getTop() + getPaddingTop();
        }
        if (totalDragDistance == -1) {
            if (getParent() != null && ((View) getParent()).getHeight() > 0) {
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Example: a parent height of 300 px at density 3 gives min(180, 360), so 180 px.
                totalDragDistance = (int) Math.min(
                        ((View) getParent()).getHeight() * .6f,
                        120 * metrics.density
                );
            }
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        super.draw(canvas);
        // Drawn after the children so the bar stays on top of the content.
        progressDrawable.draw(canvas);
    }

    public void setProgressBarTopOffset(int progressBarTopOffset) {
        this.progressBarTopOffset = progressBarTopOffset;
        requestLayout();
    }

    public int getProgressBarTopOffset() {
        return progressBarTopOffset;
    }

    public float getProgressBarSize() {
        return progressBarSize;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        // The bar spans the full width at progressBarTopOffset and ignores padding.
        progressDrawable.setBounds(0, progressBarTopOffset, width, progressBarTopOffset + progressBarSize);
        if (getChildCount() == 0) {
            return;
        }
        final View child = getChildAt(0);
        final int childLeft = getPaddingLeft();
        // Adding currentOffset keeps a dragged child in place across layout passes.
        final int childTop = currentOffset + getPaddingTop();
        final int childWidth = width - getPaddingLeft() - getPaddingRight();
        final int childHeight = height - getPaddingTop() - getPaddingBottom();
        child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getChildCount() > 1 && !isInEditMode()) {
            throw new IllegalStateException("SwipeRefreshLayout can host only one direct child");
        }
        if (getChildCount() > 0) {
            // The child is forced to exactly this layout's size minus padding.
            getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft()
                            - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop()
                            - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
    }

    /**
     * @return Whether it is possible for the child view of this layout to
     * scroll up. Override this if the child view is a custom view.
     */
    public boolean canChildScrollUp() {
        // Below API 14, a list checks its first visible position and first child top; other views
        // check scrollY.
        if (android.os.Build.VERSION.SDK_INT < 14) {
            if (targetView instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) targetView;
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                return targetView.getScrollY() > 0;
            }
        } else {
            return ViewCompat.canScrollVertically(targetView, -1);
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean b) {
        // The child's request is ignored; interception is disallowed only while the child cannot scroll up
        super.requestDisallowInterceptTouchEvent(!canChildScrollUp());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ensureTarget();
        boolean handled = false;
        // A new ACTION_DOWN ends the animation lock so a new gesture can begin.
        if (animatingToPosition && ev.getAction() == MotionEvent.ACTION_DOWN) {
            animatingToPosition = false;
        }
        // The event is handled by this layout's own onTouchEvent; returning true takes the rest of
        // the gesture from the child.
        handled = isEnabled() && !animatingToPosition && !canChildScrollUp() && onTouchEvent(ev);
        if (handled) {
            return handled;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        final int action = event.getAction();
        boolean handled = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                currentDragPercent = 0.0f;
                // A copy is kept because the framework reuses the dispatched event; the copy is
                // recycled on UP or CANCEL.
                initialMotionEvent = MotionEvent.obtain(event);
                initialMotionY = initialMotionEvent.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (initialMotionEvent != null && !animatingToPosition) {
                    final float y = event.getY();
                    float yDiff = y - initialMotionEvent.getY();
                    if (yDiff > touchSlop) {
                        // Past totalDragDistance, the refresh starts at once while the finger is
                        // still down.
                        if (yDiff > totalDragDistance) {
                            startRefresh();
                            handled = true;
                        } else {
                            /**
                             * Below the refresh threshold: update progress and move the child,
                             * minus touchSlop while moving up
                             */
                            float originalDragPercent = yDiff / totalDragDistance;
                            // Example: yDiff 60 with a total of 120 gives 0.5, and the 1.5
                            // accelerate factor makes it 0.5^3 = 0.125.
                            final float dragPercent = accelerateInterpolator.getInterpolation(originalDragPercent);
                            setDragPercent(dragPercent);
                            // moveSpinner takes an absolute target top, not a delta.
                            moveSpinner((int) (isScrollingToTop(y) ? yDiff - touchSlop : yDiff));

                            if (isScrollingToTop(y) && isOnTop()) {
                                removeCallbacks(scaleDownRunnable);
                            } else {
                                /**
                                 * Shrink progress if no further movement is registered for 300 ms
                                 */
                                startScaleDownDelayed();
                            }
                            initialMotionY = event.getY();
                            handled = true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (initialMotionEvent != null) {
                    initialMotionEvent.recycle();
                    initialMotionEvent = null;
                }
                break;
        }

        return handled;
    }

    private boolean isOnTop() {
        // True when the child's top is within touchSlop of 0.
        return targetView.getTop() < touchSlop;
    }

    private boolean isScrollingToTop(float touchCurrentX) {
        // True when the finger is above the last recorded Y, that is, moving up.
        return initialMotionY > touchCurrentX;
    }

    private void startRefresh() {
        removeCallbacks(scaleDownRunnable);
        refreshPositionRunnable.run();
        setRefreshing(true);
        // A listener must be set before a refresh gesture, because it is called without a null
        // check.
        refreshListener.onRefresh();
    }

    private void moveSpinner(int delta) {
        int targetY = targetView.getTop();
        int end = (int) totalDragDistance;
        int offset = delta;
        // Clamps the target top to the range 0..totalDragDistance. For example, 150 with an end of
        // 120 gives 120.
        if (delta > end) {
            offset = end;
        } else if (delta < 0) {
            offset = 0;
        }
        // Converts the absolute target top into the relative shift that offsetTopAndBottom
        // expects.
        int offsetMove = offset - targetY;
        setTargetOffsetTopAndBottom(offsetMove);
    }

    /**
     * Offsets the child vertically and stores its new top
     */
    final void setTargetOffsetTopAndBottom(int offset) {
        targetView.offsetTopAndBottom(offset);
        // Stores the child's actual top so that onLayout keeps it there.
        currentOffset = targetView.getTop();
    }

    private void startScaleDownDelayed() {
        removeCallbacks(scaleDownRunnable);
        // Each new move reposts this, so the shrink runs only after 300 ms with no movement.
        postDelayed(scaleDownRunnable, 300);
    }

    class EmptyAnimationListener implements Animation.AnimationListener {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Classes that wish to be notified when the swipe gesture correctly
     * triggers refresh should implement this interface.
     */
    public interface OnRefreshListener {
        public void onRefresh();
    }
}
