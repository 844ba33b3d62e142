package ru.pelraro.filemanager;

import android.animation.ValueAnimator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.uikit.actionbar.ViewAnimationController;

/**
 * Base of the file and media browsers: a screen with a top bar and a bottom bar over a scrolling
 * list. The bars slide away while the list scrolls down and come back when it scrolls up, but
 * only while the list is longer than the screen (its {@link ViewAnimationController.AnimationBlocker}s
 * are released). The screens allow selecting items when the caller asked for a selection count
 * (extra "EXT_SELECTION_COUNT", 0 for none).
 */
public abstract class BaseBrowser extends AppCompatActivity {
    public static final String EXTRA_SELECTION_COUNT = "EXT_SELECTION_COUNT";
    private static final int BARS_ANIMATION_MS = 200;

    private final BrowserVisibilityController mVisibilityController = new BrowserVisibilityController();
    private final BarController mBarController = new BarController();
    private final List<ValueAnimator.AnimatorUpdateListener> mAnimatorListeners = new CopyOnWriteArrayList<>();
    private View mTopBar;
    private View mBottomBar;

    /**
     * Names the bars that slide; call once the content view is set. Either may be null.
     */
    protected void setBars(View topBar, View bottomBar) {
        mTopBar = topBar;
        mBottomBar = bottomBar;
    }

    public ViewAnimationController.VisibilityController getVisibilityController() {
        return mVisibilityController;
    }

    public BarController getBarController() {
        return mBarController;
    }

    /**
     * @return how many items the caller lets the user select; a negative count puts no limit.
     */
    protected int getMaxSelectionCount() {
        return getIntent().getIntExtra(EXTRA_SELECTION_COUNT, -1);
    }

    public boolean supportsSelection() {
        return getMaxSelectionCount() != 0;
    }

    public boolean isSelectionEnabled() {
        return supportsSelection();
    }

    /**
     * Adds a listener told of each step of the bars' animation (the lists follow the bars with
     * their paddings).
     */
    public void addAnimatorUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        if (!mAnimatorListeners.contains(listener)) {
            mAnimatorListeners.add(listener);
        }
    }

    public void removeAnimatorUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        mAnimatorListeners.remove(listener);
    }

    /**
     * @return the height of the top bar that still covers the list.
     */
    public int getTopPadding() {
        return mTopBar == null ? 0 : Math.max(0, (int) (mTopBar.getHeight() + mTopBar.getTranslationY()));
    }

    /**
     * @return the height of the bottom bar that still covers the list.
     */
    public int getBottomPadding() {
        return mBottomBar == null || mBottomBar.getVisibility() != View.VISIBLE ? 0
                : Math.max(0, (int) (mBottomBar.getHeight() - mBottomBar.getTranslationY()));
    }

    private void animateBars(boolean visible) {
        final float topFrom = mTopBar == null ? 0 : mTopBar.getTranslationY();
        final float topTo = visible || mTopBar == null ? 0 : -mTopBar.getHeight();
        final float bottomFrom = mBottomBar == null ? 0 : mBottomBar.getTranslationY();
        final float bottomTo = visible || mBottomBar == null ? 0 : mBottomBar.getHeight();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(BARS_ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                if (mTopBar != null) {
                    mTopBar.setTranslationY(topFrom + (topTo - topFrom) * fraction);
                }
                if (mBottomBar != null) {
                    mBottomBar.setTranslationY(bottomFrom + (bottomTo - bottomFrom) * fraction);
                }
                for (ValueAnimator.AnimatorUpdateListener listener : mAnimatorListeners) {
                    listener.onAnimationUpdate(animation);
                }
            }
        });
        animator.start();
    }

    /**
     * Shows and hides both bars.
     */
    public class BarController {
        private boolean mVisible = true;

        public void showBars() {
            setBarsVisible(true);
        }

        void setBarsVisible(boolean visible) {
            if (mVisible != visible) {
                mVisible = visible;
                animateBars(visible);
            }
        }
    }

    /**
     * Slides the bars as the list asks, once every blocker is released.
     */
    private class BrowserVisibilityController extends ViewAnimationController.BlockingVisibilityController {
        @Override
        public void setVisible(boolean visible) {
            mBarController.setBarsVisible(visible || !isReady());
        }
    }

    /**
     * Released while the list does not fit on the screen, so that a short list keeps its bars.
     */
    public static class ListAnimationBlocker implements ViewAnimationController.AnimationBlocker {
        private final LinearLayoutManager mLayoutManager;
        private final RecyclerView.Adapter<?> mAdapter;

        public ListAnimationBlocker(LinearLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            mLayoutManager = layoutManager;
            mAdapter = adapter;
        }

        @Override
        public boolean isReleased() {
            int count = mAdapter.getItemCount();
            return count > 0 && (mLayoutManager.findFirstCompletelyVisibleItemPosition() > 0
                    || mLayoutManager.findLastCompletelyVisibleItemPosition() < count - 1);
        }
    }

    /**
     * The same rule for a grid.
     */
    public static class ScrollAnimationBlocker extends ListAnimationBlocker {
        public ScrollAnimationBlocker(GridLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            super(layoutManager, adapter);
        }
    }
}
