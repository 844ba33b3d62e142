/*
 * Stand-in for the app's bundled web view module (not a published library): runs a scroll or a
 * fling over animation frames and hands each position to its listener.
 */
package com.nobu_games.android.view.web;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.Choreographer;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

public class MailMessageScroller {

    public interface ScrollingListener {
        void onScrollTo(int x, int y);
    }

    private final OverScroller mScroller;
    private final ScrollingListener mListener;
    private final float mDeceleration;
    private final Choreographer.FrameCallback mFrame = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (mScroller.computeScrollOffset()) {
                mListener.onScrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    };

    public MailMessageScroller(Context context, ScrollingListener listener) {
        mScroller = new OverScroller(context);
        mListener = listener;
        // Pixels per second squared for the platform's scroll friction on this screen.
        float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        mDeceleration = SensorManager.GRAVITY_EARTH * 39.37f * ppi * ViewConfiguration.getScrollFriction();
    }

    public boolean isFinished() {
        return mScroller.isFinished();
    }

    public void startScroll(int startX, int startY, int dx, int dy) {
        mScroller.startScroll(startX, startY, dx, dy);
        run();
    }

    public void abortAnimation() {
        mScroller.abortAnimation();
        Choreographer.getInstance().removeFrameCallback(mFrame);
    }

    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        run();
    }

    public float getDefaultDeceleration() {
        return mDeceleration;
    }

    private void run() {
        Choreographer.getInstance().removeFrameCallback(mFrame);
        Choreographer.getInstance().postFrameCallback(mFrame);
    }
}
