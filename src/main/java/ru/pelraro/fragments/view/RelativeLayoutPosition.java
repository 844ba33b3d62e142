/*
 * A RelativeLayout that shifts its toolbar container sideways and can dim the mail pane and block
 * touches on it. After inflation it finds the toolbar, toolbar layout, fragment container and
 * overlay view by id. setToolbarOffset moves the toolbar container, and onLayout applies the
 * offset again after each layout pass. setInteractive(false) fades the overlay's alpha from 1 to
 * 0.4 and makes onInterceptTouchEvent take touches in the container below the toolbar; true runs
 * the fade back. The overlay colour follows overlayEnabled, interactive and the running fade,
 * tracked through the animator callbacks.
 */
package ru.pelraro.fragments.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import gmail.google.mail.app.R;

public class RelativeLayoutPosition extends RelativeLayout implements Animator.AnimatorListener {
    private View toolbar;
    private View toolbarLayout;
    /**
     * Horizontal position in pixels given to toolbarLayout's left edge.
     */
    private int offsetX;
    private boolean interactive = true;
    private View fragmentContainer;
    private View overlayView;
    private int overlayColor;
    private boolean overlayEnabled;
    private boolean animating;
    /**
     * Created on first use by getAnimator and reused for each fade.
     */
    private ObjectAnimator animator;

    public RelativeLayoutPosition(Context context) {
        this(context, null);
    }

    public RelativeLayoutPosition(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelativeLayoutPosition(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views must be found here, before layout, because onLayout and currentViewUpdate use
        // toolbarLayout without a null check.
        findViews();
    }

    private void findViews() {
        toolbarLayout = findViewById(R.id.toolbar_layout);
        toolbar = findViewById(R.id.toolbar);
        fragmentContainer = findViewById(R.id.mail_view_fragment_container);
        overlayView = findViewById(R.id.mail_view_and_floating_menu);
        overlayColor = getResources().getColor(R.color.state_checked_secondary);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // super.onLayout returns toolbarLayout to its rule position, so the offset must be added
        // again after each pass.
        int horizontalDiff = offsetX;
        toolbarLayout.offsetLeftAndRight(horizontalDiff);
    }

    public void setToolbarOffset(int offsetX) {
        this.offsetX = offsetX;
        currentViewUpdate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While interactive, or before the container is found, touch handling is the plain
        // RelativeLayout one.
        if (interactive || fragmentContainer == null) {
            return super.onInterceptTouchEvent(ev);
        } else {
            Rect mailRectMask = new Rect();
            if (fragmentContainer.getGlobalVisibleRect(mailRectMask)) {
                int toolbarHeight = toolbar.getMeasuredHeight();
                // The mask is the container's visible rect with its top moved down by the
                // toolbar's measured height, so touches on that strip are not taken.
                mailRectMask = new Rect(mailRectMask.left, mailRectMask.top + toolbarHeight, mailRectMask.right, mailRectMask.bottom);
                if(mailRectMask.contains((int) ev.getX(), (int) ev.getY())) {
                    // Returning true takes the gesture, so children under the dimmed pane get no
                    // touches.
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void currentViewUpdate() {
        // Moves by the difference between the target and the current left, so the left edge ends
        // at offsetX whatever shifts came before: left 40 and offsetX 100 move it by 60.
        toolbarLayout.offsetLeftAndRight(offsetX - toolbarLayout.getLeft());

        invalidate();
    }

    public void setInteractive(boolean interactive) {
        // Only a real change starts a fade.
        if (this.interactive != interactive) {
            this.interactive = interactive;
            if(overlayView != null) {
                ObjectAnimator animator = getAnimator();
                animator.setTarget(overlayView);
                animator.addListener(this);
                if (interactive) {
                    // reverse plays the fade back toward alpha 1; start plays it from 1 to 0.4.
                    animator.reverse();
                } else {
                    animator.start();
                }
                // Updates the colour at once for the new flag, without waiting for the animator
                // callbacks.
                updateOverlay();
            }
        }

    }

    private ObjectAnimator getAnimator() {
        if(animator == null) {
            // Built without a target because the target is set before each run; the fade lasts 100
            // ms.
            animator = ObjectAnimator.ofFloat(null, new AlphaProperty(), new float[]{1f, 0.4f});
            animator.setDuration(100);
        }
        return animator;
    }

    public void setOverlayEnabled(boolean enabled) {
        this.overlayEnabled = enabled;
        updateOverlay();
    }

    private void updateOverlay() {
        if(overlayView != null) {
            int color;
            // With the overlay enabled, the background is opaque white while a fade runs or the
            // layout is not interactive, and transparent otherwise. With it disabled, the resource
            // colour is used in every state.
            if(overlayEnabled) {
                if(animating || !interactive) {
                    color = 0xFFFFFFFF;
                } else {
                    color = 0;
                }
            } else {
                color = overlayColor;
            }
            overlayView.setBackgroundColor(color);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        setAnimating(true);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        setAnimating(false);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        setAnimating(false);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        setAnimating(true);
    }

    /**
     * Each animator callback passes through here, so the overlay colour is refreshed as the fade
     * starts, repeats, ends or is cancelled.
     */
    private void setAnimating(boolean animating) {
        this.animating = animating;
        updateOverlay();
    }
}
