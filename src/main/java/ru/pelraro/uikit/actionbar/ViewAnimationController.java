/*
 * Coordinates show and hide animations for two groups of AnimatorProvider items, primary and
 * secondary, each with its own visibility flag. setVisible stores the request and, once the anchor
 * has a height, cancels any running set and plays together the animators of every group the
 * subclass uses. Before layout the request stays pending, and scheduleInitialState applies it at
 * the next pre-draw with zero duration. A nested ScrollDirectionTracker turns scroll deltas into
 * visibility requests on a VisibilityController, which BlockingVisibilityController reports as not
 * ready while any blocker is unreleased.
 */
package ru.pelraro.uikit.actionbar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class ViewAnimationController {
    private final View anchorView;
    /**
     * Passed to the providers as the duration for ordinary visibility changes; forced changes use
     * zero instead.
     */
    private final int slideOffset;

    private Set<AnimatorProvider> primaryItems = new HashSet<>();
    private Set<AnimatorProvider> secondaryItems = new HashSet<>();

    private boolean primaryVisible = true;
    /**
     * Both groups start visible, and the pending flags start equal to them, so a first
     * setVisible(true, true) is not seen as a change.
     */
    private boolean secondaryVisible = primaryVisible;
    private boolean pendingPrimaryVisible = primaryVisible;
    private boolean pendingSecondaryVisible = secondaryVisible;

    /**
     * Kept so that the next visibility change can cancel the animation still running from the
     * previous one.
     */
    private AnimatorSet animatorSet;

    protected ViewAnimationController(View anchorView, int slideOffset) {
        this.anchorView = anchorView;
        this.slideOffset = slideOffset;
    }

    protected void cancelAnimation() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
    }

    /**
     * Applies the last requested state without animation just before the next frame is drawn; the
     * listener removes itself, so it runs once, and returning true lets that frame draw. If the
     * anchor still has no height then, nothing is applied.
     */
    public void scheduleInitialState() {
        final View rootView = anchorView.getRootView();
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                applyVisibility(pendingPrimaryVisible, pendingSecondaryVisible, true);
                return true;
            }
        });
    }

    public final void addPrimaryItem(AnimatorProvider wrapper) {
        primaryItems.add(wrapper);
    }

    public final void addSecondaryItem(AnimatorProvider wrapper) {
        secondaryItems.add(wrapper);
    }

    public final void removeItem(AnimatorProvider wrapper) {
        primaryItems.remove(wrapper);
        secondaryItems.remove(wrapper);
    }

    public void setVisible(boolean primaryVisible, boolean secondaryVisible) {
        applyVisibility(primaryVisible, secondaryVisible, false);
    }

    private void applyVisibility(boolean primaryVisible, boolean secondaryVisible, boolean forceChange) {
        // Compared with the applied flags, not the pending ones, so a request made before layout
        // still counts as a change once the view can be animated.
        final boolean visibilityChanged = this.primaryVisible != primaryVisible || this.secondaryVisible != secondaryVisible;

        // Nothing is animated while the anchor has no height; the request is still stored as
        // pending below.
        if (isLaidOut() && (visibilityChanged || forceChange)) {
            this.primaryVisible = primaryVisible;
            this.secondaryVisible = secondaryVisible;
            cancelAnimation();
            animatorSet = new AnimatorSet();

            ArrayList<Animator> animators = new ArrayList<>();
            // Forced changes jump straight to the target with duration 0.
            int duration = forceChange ? 0 : slideOffset;

            if (usesPrimaryItems()) {
                for (AnimatorProvider provider : primaryItems) {
                    animators.add(this.primaryVisible
                            ? provider.createShowAnimator(duration)
                            : provider.createHideAnimator(duration));
                }
            }

            if (usesSecondaryItems()) {
                for (AnimatorProvider provider : secondaryItems) {
                    animators.add(this.secondaryVisible
                            ? provider.createShowAnimator(duration)
                            : provider.createHideAnimator(duration));
                }
            }

            // An empty set is not started, for example when the used groups have no providers.
            if (animators.size() > 0) {
                animatorSet.playTogether(animators.toArray(new Animator[animators.size()]));
                animatorSet.start();
            }
        }

        // The pending flags always follow the latest request, even when it was not applied.
        this.pendingPrimaryVisible = primaryVisible;
        this.pendingSecondaryVisible = secondaryVisible;
    }

    public boolean isPrimaryVisible() {
        return primaryVisible;
    }

    protected abstract boolean usesPrimaryItems();

    protected abstract boolean usesSecondaryItems();

    public abstract int getPanelHeight();

    /**
     * Turns travelDistance and animationSpeed into a duration proportional to the distance still
     * left: with travel 56, speed 200 and the view at y -28 heading to 0, the duration is 28 / (56
     * / 200) = 100. A view already at its target gets duration 0.
     */
    public static ObjectAnimator createTranslationAnimator(View animationTarget, float position, float travelDistance, float animationSpeed) {
        float currentPosition = animationTarget.getY();
        final int distance = (int) (Math.abs(position - currentPosition) / (travelDistance / animationSpeed));
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(animationTarget, "y", currentPosition, position);
        translationAnimator.setDuration(distance);
        return translationAnimator;
    }

    public interface AnimatorProvider {
        Animator createShowAnimator(int duration);
        Animator createHideAnimator(int duration);
    }

    /**
     * A zero height is taken to mean the anchor has not been laid out yet.
     */
    protected boolean isLaidOut() {
        return anchorView.getHeight() != 0;
    }

    /**
     * Sums scroll deltas in one direction; more than touchSlop in the positive direction requests
     * hide, and more than touchSlop in the negative direction requests show. With slop 8, deltas 5
     * and 5 reach 10 and hide; a following -3 reverses the direction and restarts the sum at -3,
     * so nothing changes.
     */
    public static class ScrollDirectionTracker {
        private final int touchSlop;
        private final VisibilityController target;
        private int scrollAccumulator = 0;

        public ScrollDirectionTracker(Context context, VisibilityController target) {
            this.target = target;
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        public void onScrolled(int dy) {
            // While the controller is not ready it is forced visible, and the accumulator is left
            // untouched.
            if (!target.isReady()) {
                target.setVisible(true);
                return;
            }

            if (reversesDirection(dy)) {
                scrollAccumulator = dy;
            } else {
                scrollAccumulator += dy;
            }

            if (scrollAccumulator > touchSlop) {
                target.setVisible(false);
            } else if (scrollAccumulator < -touchSlop) {
                target.setVisible(true);
            }
        }

        private boolean reversesDirection(int dy) {
            // A zero accumulator never counts as a reversal, so the first delta simply starts the
            // sum.
            return scrollAccumulator > 0 && dy < 0 || scrollAccumulator < 0 && dy > 0;
        }
    }

    public interface VisibilityController {
        void addBlocker(AnimationBlocker blocker);

        void setVisible(boolean visible);

        boolean isReady();

        void removeBlocker(AnimationBlocker blocker);
    }

    public interface AnimationBlocker {
        boolean isReleased();
    }

    /**
     * Ready only when every registered blocker reports released, so an empty set is ready;
     * subclasses supply setVisible.
     */
    public static abstract class BlockingVisibilityController implements VisibilityController {
        private Set<AnimationBlocker> blockers = new HashSet<>();

        @Override
        public void addBlocker(AnimationBlocker blocker) {
            // Adding the same blocker twice keeps one entry, so a single removeBlocker clears it.
            blockers.add(blocker);
        }

        @Override
        public void removeBlocker(AnimationBlocker blocker) {
            blockers.remove(blocker);
        }

        protected Set<AnimationBlocker> getBlockers() {
            return blockers;
        }

        @Override
        public boolean isReady() {
            for (AnimationBlocker blocker : getBlockers()) {
                if (!blocker.isReleased()) {
                    return false;
                }
            }
            return true;
        }
    }
}
