package ru.pelraro.pulltorefresh;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * The thin bar of {@link SwipeRefreshLayout}. While the user pulls, a bar in the first colour
 * grows from the middle with the pull; while refreshing, bands of the four colours sweep across
 * from the middle again and again, and on stop the bands finish their sweep and vanish.
 */
final class ProgressDrawable {

    private static final long CYCLE_DURATION_MS = 2000;
    private static final long FINISH_DURATION_MS = 1000;
    private static final int DEFAULT_COLOR_1 = 0xB3000000;
    private static final int DEFAULT_COLOR_2 = 0x80000000;
    private static final int DEFAULT_COLOR_3 = 0x4d000000;
    private static final int DEFAULT_COLOR_4 = 0x1a000000;

    private final View mParent;
    private final Paint mPaint = new Paint();
    private final Rect mBounds = new Rect();
    private final int[] mColors = {DEFAULT_COLOR_1, DEFAULT_COLOR_2, DEFAULT_COLOR_3, DEFAULT_COLOR_4};

    private float mProgress;
    private boolean mRunning;
    private long mStartTime;
    private long mFinishTime;

    ProgressDrawable(View parent) {
        mParent = parent;
    }

    /**
     * The pull, from 0 to 1.
     */
    void setProgress(float progress) {
        mProgress = progress;
        mStartTime = 0;
        ViewCompat.postInvalidateOnAnimation(mParent, mBounds.left, mBounds.top, mBounds.right, mBounds.bottom);
    }

    void start() {
        if (!mRunning) {
            mProgress = 0;
            mStartTime = AnimationUtils.currentAnimationTimeMillis();
            mRunning = true;
            mParent.postInvalidate();
        }
    }

    void stop() {
        if (mRunning) {
            mProgress = 0;
            mFinishTime = AnimationUtils.currentAnimationTimeMillis();
            mRunning = false;
            mParent.postInvalidate();
        }
    }

    void setColorSchemeColors(int color1, int color2, int color3, int color4) {
        mColors[0] = color1;
        mColors[1] = color2;
        mColors[2] = color3;
        mColors[3] = color4;
    }

    void setBounds(int left, int top, int right, int bottom) {
        mBounds.set(left, top, right, bottom);
    }

    void draw(Canvas canvas) {
        int width = mBounds.width();
        if (width <= 0) {
            return;
        }
        long now = AnimationUtils.currentAnimationTimeMillis();
        boolean finishing = !mRunning && mFinishTime > 0 && now - mFinishTime < FINISH_DURATION_MS;
        int cx = mBounds.centerX();
        int saveCount = canvas.save();
        if (finishing) {
            // the sweep shrinks towards the middle until it is gone
            float left = (now - mFinishTime) / (float) FINISH_DURATION_MS * width / 2f;
            canvas.clipRect(mBounds.left + left, mBounds.top, mBounds.right - left, mBounds.bottom);
        } else {
            canvas.clipRect(mBounds);
        }
        if (mRunning || finishing) {
            float phase = ((now - mStartTime) % CYCLE_DURATION_MS) / (float) CYCLE_DURATION_MS;
            mPaint.setColor(mColors[0]);
            canvas.drawRect(mBounds, mPaint);
            // four bands, each a quarter cycle after the one before, grow from the middle
            for (int i = 0; i < 4; i++) {
                float half = ((phase + i / 4f) % 1f) * width / 2f;
                mPaint.setColor(mColors[(i + 1) % 4]);
                canvas.drawRect(cx - half, mBounds.top, cx + half, mBounds.bottom, mPaint);
            }
            ViewCompat.postInvalidateOnAnimation(mParent, mBounds.left, mBounds.top, mBounds.right, mBounds.bottom);
        } else if (mProgress > 0) {
            float half = Math.min(1f, mProgress) * width / 2f;
            mPaint.setColor(mColors[0]);
            canvas.drawRect(cx - half, mBounds.top, cx + half, mBounds.bottom, mPaint);
        }
        canvas.restoreToCount(saveCount);
    }
}
