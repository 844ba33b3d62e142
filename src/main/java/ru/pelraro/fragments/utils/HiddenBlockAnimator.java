package ru.pelraro.fragments.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Opens and closes a block of a screen (such as the reader's hidden header details) by animating
 * its height; a change asked for while one is running is refused.
 */
public class HiddenBlockAnimator {

    private static final long DURATION = 200;

    private final View mBlock;
    private ValueAnimator mAnimator;

    public HiddenBlockAnimator(View block) {
        mBlock = block;
    }

    /**
     * Opens the block; false when it is already open or changing.
     */
    public boolean expand() {
        if (isRunning() || mBlock.getVisibility() == View.VISIBLE) {
            return false;
        }
        mBlock.setVisibility(View.VISIBLE);
        int width = mBlock.getParent() instanceof View ? ((View) mBlock.getParent()).getWidth() : 0;
        mBlock.measure(View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        animate(0, mBlock.getMeasuredHeight(), false);
        return true;
    }

    /**
     * Closes the block; false when it is already closed or changing.
     */
    public boolean collapse() {
        if (isRunning() || mBlock.getVisibility() != View.VISIBLE) {
            return false;
        }
        animate(mBlock.getHeight(), 0, true);
        return true;
    }

    private boolean isRunning() {
        return mAnimator != null && mAnimator.isRunning();
    }

    private void animate(int from, int to, final boolean hideAtEnd) {
        mAnimator = ValueAnimator.ofInt(from, to);
        mAnimator.setDuration(DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeight((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (hideAtEnd) {
                    mBlock.setVisibility(View.GONE);
                }
                setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        mAnimator.start();
    }

    private void setHeight(int height) {
        ViewGroup.LayoutParams params = mBlock.getLayoutParams();
        if (params != null) {
            params.height = height;
            mBlock.setLayoutParams(params);
        }
    }
}
