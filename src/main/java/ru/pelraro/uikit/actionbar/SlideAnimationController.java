/*
 * Slides an anchor view up out of sight and back down by animating its y position, with a legacy
 * variant chosen on older platforms. The constructor registers the slide animator as a primary
 * item of ViewAnimationController, so the primary flag passed to setVisible drives the slide. A
 * nested scroll listener feeds RecyclerView scroll deltas to a ScrollDirectionTracker, which turns
 * them into visibility requests.
 */
package ru.pelraro.uikit.actionbar;

import android.animation.Animator;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SlideAnimationController extends ViewAnimationController {
    private final View anchorView;

    protected SlideAnimationController(View primaryVisibilityTarget, View anchorView, int animationTime) {
        super(primaryVisibilityTarget, animationTime);
        this.anchorView = anchorView;
        addPrimaryItem(new SlideAnimatorFactory());
    }

    public static boolean isHoneycombOrLater() {
        // Checks for API level JELLY_BEAN or newer; create uses it to pick the full controller.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static ViewAnimationController create(View primaryVisibilityTarget, View anchorView, int animationTime) {
        // Below that level the legacy subclass is returned, which ignores primary items and so
        // never slides the anchor view.
        return isHoneycombOrLater() ?
                new SlideAnimationController(primaryVisibilityTarget, anchorView, animationTime) :
                new LegacySlideAnimationController((primaryVisibilityTarget), anchorView, animationTime);
    }

    @Override
    protected boolean isLaidOut() {
        // The anchor must also have a non-zero height, since the hidden position and travel
        // distance are derived from it.
        return super.isLaidOut() && anchorView.getHeight() != 0;
    }

    @Override
    public int getPanelHeight() {
        // Uses the anchor's measured height rather than its laid-out height.
        return anchorView.getMeasuredHeight();
    }

    @Override
    protected boolean usesPrimaryItems() {
        return true;
    }

    @Override
    protected boolean usesSecondaryItems() {
        return true;
    }

    private class SlideAnimatorFactory implements AnimatorProvider {

        @Override
        public Animator createShowAnimator(int animationTime) {
            // The shown position is y 0 and the hidden one is minus the anchor height; for a 56 px
            // anchor the travel distance is 0 - (-56) = 56.
            return createTranslationAnimator(anchorView, getShownY(), getTravelDistance(), animationTime);
        }

        @Override
        public Animator createHideAnimator(int animationTime) {
            return createTranslationAnimator(anchorView, getHiddenY(), getTravelDistance(), animationTime);
        }

        private float getShownY() {
            return 0;
        }

        private float getHiddenY() {
            // Moves the view up by its full height, so its bottom edge sits at the top of its
            // parent.
            return -anchorView.getHeight();
        }

        private float getTravelDistance() {
            return getShownY() - getHiddenY();
        }
    }

    public static class ScrollVisibilityListener extends RecyclerView.OnScrollListener {

        private final ScrollDirectionTracker tracker;

        public ScrollVisibilityListener(Context context, VisibilityController visibility) {
            this.tracker = new ScrollDirectionTracker(context, visibility);
        }
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only the vertical delta is passed on; horizontal scrolling is ignored.
            tracker.onScrolled(dy);
        }
    }

}
