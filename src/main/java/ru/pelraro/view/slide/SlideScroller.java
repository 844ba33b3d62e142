package ru.pelraro.view.slide;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Time-based scroller that the caller polls through computeScrollOffset(). It supports a timed
 * scroll from start to start + delta, and a fling that decelerates uniformly along one direction,
 * clamped to a box.
 */
@LogConfig(logLevel = Level.V, logTag = "Scroller")
public class SlideScroller {

    private final static Log LOG = Log.getLog(SlideScroller.class);

    /**
     * Scrolling mode.  Scrolling is always synchronous.
     */
    private static final int SCROLL_MODE = 0;

    /**
     * Fling mode. The starting speed is used to compute a
     * deceleration rate.
     */
    private static final int FLING_MODE = 1;

    private final Interpolator mInterpolator;

    private int mMode;

    private int mStartX;
    private int mStartY;

    private int mCurrX;
    private int mCurrY;

    private int mMinX;
    private int mMaxX;
    private int mMinY;
    private int mMaxY;

    private long mStartTime;
    private int mDuration;
    private float mDurationReciprocal;

    private float mDeltaX;
    private float mDeltaY;
    private boolean mFinished;

    /*
     * Coeficient of X and Y axis.
     *
     * Will be a unit vector that points to the direction user moved their finger
     */
    private float mCoeffX = 0.0f;
    /**
     * Unit vector of the fling direction. Before any fling it points straight along Y.
     */
    private float mCoeffY = 1.0f;
    private float mVelocity;
    private float mDeceleration;
    private final float mDefaultDeceleration;
    /**
     * Elapsed milliseconds recorded by the last computeScrollOffset(). setDecelerationFactor()
     * uses it to rebase the fling.
     */
    private int mPassed = 0;

    private int mFinalY;
    private int mFinalX;
    private final static int DEFAULT_DURATION = 250;
    private static float sViscousFluidScale = 8.0f;
    private static float sViscousFluidNormalize = 1.0f;

    static {

        // Normalize so that viscousFluid(1.0f) returns 1.0f; relies on the initial value of 1.0
        sViscousFluidNormalize = 1.0f / viscousFluid(1.0f);
    }

    /**
     * Create a Scroller with the specified interpolator. If the interpolator is
     * null, the default (viscous) interpolator will be used.
     */
    public SlideScroller(final Context context, final Interpolator interpolator) {
        mFinished = true;
        mInterpolator = interpolator;
        final float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        // Deceleration in px/s^2: pixels per inch times gravity in inches/s^2 times scroll
        // friction, scaled by 10. At density 2 with friction 0.015 this gives 320 * 386.0878 *
        // 0.015 * 10, about 18532.
        mDefaultDeceleration = ppi * 386.0878f * ViewConfiguration.getScrollFriction() * 10.0f;
    }

    /**
     * Create a Scroller with the default duration and interpolator.
     */
    public SlideScroller(final Context context) {
        this(context, null);
    }

    public final boolean isFinished() {
        return mFinished;
    }

    public final void forceFinished(final boolean finished) {
        mFinished = finished;
    }

    public final int getDuration() {
        return mDuration;
    }

    public final int getCurrX() {
        return mCurrX;
    }

    public final int getCurrY() {
        return mCurrY;
    }

    public float getCurrVelocity() {
        return mVelocity - mDeceleration * timePassed() / 2000.0f;
    }

    public final int getStartX() {
        return mStartX;
    }

    public final int getStartY() {
        return mStartY;
    }

    public final int getFinalX() {
        return mFinalX;
    }

    public final int getFinalY() {
        return mFinalY;
    }

    /**
     * Call this when you want to know the new location.  If it returns true,
     * the animation is not yet finished.
     */
    public boolean computeScrollOffset() {
        if (mFinished) {
            return false;
        }

        // Elapsed time is sampled once and reused for the whole step, so X and Y stay consistent
        // with each other.
        final int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - mStartTime);
        mPassed = timePassed;

        // Once the duration has elapsed, both modes snap exactly to the final position and finish.
        if (timePassed < mDuration) {
            switch (mMode) {
                case SCROLL_MODE:
                    // Fraction of the duration, in [0, 1).
                    final float sc = timePassed * mDurationReciprocal;
                    // A null interpolator falls back to the viscous fluid curve.
                    final float x = mInterpolator == null ? SlideScroller.viscousFluid(sc) : mInterpolator
                            .getInterpolation(sc);

                    mCurrX = mStartX + Math.round(x * mDeltaX);
                    mCurrY = mStartY + Math.round(x * mDeltaY);
                    break;
                case FLING_MODE:
                    final float now = timePassed / 1000.0f;
                    // Distance along the fling direction, s = v*t - a*t^2/2, with t in seconds.
                    // For v = 2000, a = 4000 and t = 0.25, s = 500 - 125 = 375 px.
                    final float distance = mVelocity * now - now * (mDeceleration * now) / 2.0f;

                    LOG.w(distance + " " + (mDuration - timePassed));

                    // The scalar distance is projected onto each axis through the unit direction
                    // vector.
                    mCurrX = mStartX + Math.round(mCoeffX * distance);
                    // Pin to mMinX <= mCurrX <= mMaxX
                    mCurrX = Math.min(mCurrX, mMaxX);
                    mCurrX = Math.max(mCurrX, mMinX);

                    mCurrY = mStartY + Math.round(distance * mCoeffY);
                    // Pin to mMinY <= mCurrY <= mMaxY
                    mCurrY = Math.min(mCurrY, mMaxY);
                    mCurrY = Math.max(mCurrY, mMinY);

                    // Clamping can land on the final point before the duration runs out. The fling
                    // then ends early.
                    if (mCurrX == mFinalX && mCurrY == mFinalY) {
                        mFinished = true;
                    }

                    break;
            }
        } else {
            mCurrX = mFinalX;
            mCurrY = mFinalY;
            mFinished = true;
        }
        // Also returns true on the call that finishes, so the caller applies the final position
        // once.
        return true;
    }

    /**
     * Start scrolling by providing a starting point and the distance to travel.
     * The scroll will use the default value of 250 milliseconds for the
     * duration.
     *
     * @param startX Starting horizontal scroll offset in pixels. Positive numbers will
     *               scroll the content to the left.
     * @param startY Starting vertical scroll offset in pixels. Positive numbers will
     *               scroll the content up.
     * @param dx     Horizontal distance to travel. Positive numbers will scroll the
     *               content to the left.
     * @param dy     Vertical distance to travel. Positive numbers will scroll the
     *               content up.
     */
    public void startScroll(final int startX, final int startY, final int dx, final int dy) {
        startScroll(startX, startY, dx, dy, DEFAULT_DURATION);
    }

    /**
     * Start scrolling by providing a starting point and the distance to travel.
     *
     * @param startX   Starting horizontal scroll offset in pixels. Positive numbers will
     *                 scroll the content to the left.
     * @param startY   Starting vertical scroll offset in pixels. Positive numbers will
     *                 scroll the content up.
     * @param dx       Horizontal distance to travel. Positive numbers will scroll the
     *                 content to the left.
     * @param dy       Vertical distance to travel. Positive numbers will scroll the
     *                 content up.
     * @param duration Duration of the scroll in milliseconds.
     */
    public void startScroll(
            final int startX, final int startY, final int dx, final int dy, final int duration) {
        mMode = SCROLL_MODE;
        mFinished = false;
        mDuration = duration;
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mPassed = 0;
        mStartX = startX;
        mStartY = startY;
        mFinalX = startX + dx;
        mFinalY = startY + dy;
        mDeltaX = dx;
        mDeltaY = dy;
        mDurationReciprocal = 1.0f / mDuration;
    }

    /**
     * Start scrolling based on a fling gesture. The distance travelled will
     * depend on the initial velocity of the fling.
     *
     * @param startX    Starting point of the scroll (X)
     * @param startY    Starting point of the scroll (Y)
     * @param velocityX Initial velocity of the fling (X) measured in pixels per
     *                  second.
     * @param velocityY Initial velocity of the fling (Y) measured in pixels per
     *                  second
     * @param minX      Minimum X value. The scroller will not scroll past this
     *                  point.
     * @param maxX      Maximum X value. The scroller will not scroll past this
     *                  point.
     * @param minY      Minimum Y value. The scroller will not scroll past this
     *                  point.
     * @param maxY      Maximum Y value. The scroller will not scroll past this
     *                  point.
     */
    public void fling(
            final int startX,
            final int startY,
            final int velocityX,
            final int velocityY,
            final int minX,
            final int maxX,
            final int minY,
            final int maxY,
            final float deceleration) {
        mDeceleration = deceleration;
        mMode = FLING_MODE;
        mFinished = false;
        // Only the speed drives the deceleration math. The direction is kept separately in mCoeffX
        // and mCoeffY.
        final float velocity = (float) Math.hypot(velocityX, velocityY);
        mVelocity = velocity;
        // Time for the speed to reach zero: v/a seconds. For v = 2000 and a = 4000 this is 500 ms.
        mDuration = (int) (1000.0f * velocity / mDeceleration);
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mPassed = 0;
        mStartX = startX;
        mStartY = startY;
        // With zero velocity the coefficients fall back to 1. The travel distance is then 0, so
        // the final point is the clamped start.
        mCoeffX = velocity == 0 ? 1.0f : velocityX / velocity;
        mCoeffY = velocity == 0 ? 1.0f : velocityY / velocity;
        // Stopping distance v^2/(2a). For v = 2000 and a = 4000 this is 500 px.
        final int travelDistance = (int) ((velocity * velocity / (2.0f * mDeceleration)));
        mMinX = minX;
        mMaxX = maxX;
        mMinY = minY;
        mMaxY = maxY;
        mFinalX = startX + Math.round(travelDistance * mCoeffX);
        // Pin to mMinX <= mFinalX <= mMaxX
        mFinalX = Math.min(mFinalX, mMaxX);
        mFinalX = Math.max(mFinalX, mMinX);

        mFinalY = startY + Math.round(travelDistance * mCoeffY);
        // Pin to mMinY <= mFinalY <= mMaxY
        mFinalY = Math.min(mFinalY, mMaxY);
        mFinalY = Math.max(mFinalY, mMinY);
    }

    /**
     * Rebases a running fling at the last sampled position and time, with deceleration multiplied
     * by factor. It depends on mPassed, mCurrX and mCurrY from the latest computeScrollOffset(),
     * and on the bounds set by fling().
     */
    public void setDecelerationFactor(float factor) {
        // Speed remaining after the mPassed milliseconds already flown.
        mVelocity -= mDeceleration * mPassed / 1000.0f;
        final float velocity = mVelocity;
        mDeceleration = mDeceleration * factor;
        mDuration = (int) (1000.0f * mVelocity / mDeceleration);

        mStartX = mCurrX;
        mStartY = mCurrY;

        final int travelDistance = (int) ((velocity * velocity / (2.0f * mDeceleration)));

        mFinalX = mStartX + Math.round(travelDistance * mCoeffX);
        // Pin to mMinX <= mFinalX <= mMaxX
        mFinalX = Math.min(mFinalX, mMaxX);
        mFinalX = Math.max(mFinalX, mMinX);

        mFinalY = mStartY + Math.round(travelDistance * mCoeffY);
        // Pin to mMinY <= mFinalY <= mMaxY
        mFinalY = Math.min(mFinalY, mMaxY);
        mFinalY = Math.max(mFinalY, mMinY);

        // Shifting the start time by mPassed makes later elapsed times count from the rebase
        // point, which matches the new start position and velocity.
        mStartTime += mPassed;
    }

    /**
     * Start scrolling based on a fling gesture. The distance travelled will
     * depend on the initial velocity of the fling.
     *
     * @param startX    Starting point of the scroll (X)
     * @param startY    Starting point of the scroll (Y)
     * @param velocityX Initial velocity of the fling (X) measured in pixels per
     *                  second.
     * @param velocityY Initial velocity of the fling (Y) measured in pixels per
     *                  second
     * @param minX      Minimum X value. The scroller will not scroll past this
     *                  point.
     * @param maxX      Maximum X value. The scroller will not scroll past this
     *                  point.
     * @param minY      Minimum Y value. The scroller will not scroll past this
     *                  point.
     * @param maxY      Maximum Y value. The scroller will not scroll past this
     *                  point.
     */
    public void fling(
            final int startX,
            final int startY,
            final int velocityX,
            final int velocityY,
            final int minX,
            final int maxX,
            final int minY,
            final int maxY) {
        this.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, mDefaultDeceleration);
    }

    /**
     * @return The default deceleration.
     */
    public float getDefaultDeceleration() {
        return mDefaultDeceleration;
    }

    /**
     * Viscous fluid interpolation curve.
     *
     * @param x The position in time.
     * @return The interpolation value. (Proportion of progress).
     */
    static float viscousFluid(final float x) {
        // The ease-in branch below y = 1 meets the exponential approach above it at 1/e, so the
        // curve is continuous. The input is stretched by the scale factor of 8.
        float y = sViscousFluidScale * x;
        if (y < 1.0f) {
            y -= (1.0f - (float) Math.exp(-y));
        } else {
            final float start = 0.36787945f;
            y = start + (1.0f - (float) Math.exp(1.0f - y)) * (1.0f - start);
        }
        // The static initializer sets this factor so that x = 1 maps exactly to 1.
        return y * sViscousFluidNormalize;
    }

    /**
     * Stops the animation. Contrary to {@link #forceFinished(boolean)},
     * aborting the animating cause the scroller to move to the final x and y
     * position
     *
     * @see #forceFinished(boolean)
     */
    public void abortAnimation() {
        // Unlike forceFinished(), this also moves the current position to the final one.
        mCurrX = mFinalX;
        mCurrY = mFinalY;
        mFinished = true;
    }

    /**
     * Extend the scroll animation. This allows a running animation to scroll
     * further and longer, when used with {@link #setFinalX(int)} or
     * {@link #setFinalY(int)}.
     *
     * @param extend Additional time to scroll in milliseconds.
     * @see #setFinalX(int)
     * @see #setFinalY(int)
     */
    public void extendDuration(final int extend) {
        // The new duration is counted from the original start time, so extend is measured from
        // now. For example, 100 ms passed plus an extend of 200 gives a duration of 300.
        final int passed = timePassed();
        mDuration = passed + extend;
        mDurationReciprocal = 1.0f / mDuration;
        mFinished = false;
    }

    /**
     * Returns the time elapsed since the beginning of the scrolling.
     *
     * @return The elapsed time in milliseconds.
     */
    public int timePassed() {
        return (int) (AnimationUtils.currentAnimationTimeMillis() - mStartTime);
    }

    public void setFinalX(final int newX) {
        mFinalX = newX;
        // The delta is recomputed from the start so that scroll-mode interpolation ends at the new
        // target. Setting a target also reopens a finished scroller.
        mDeltaX = mFinalX - mStartX;
        mFinished = false;
    }

    public void setFinalY(final int newY) {
        mFinalY = newY;
        mDeltaY = mFinalY - mStartY;
        mFinished = false;
    }
}
