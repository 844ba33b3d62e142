/*
 * Static access to MotionEvent pointer ids and x coordinates through one shared implementation
 * that forwards to MotionEventHelper, which calls MotionEvent itself.
 */
package ru.pelraro.fragments.utils;

import android.view.MotionEvent;

public class MotionEventCompat2 {

    interface MotionEventCompatApi {
        public int getPointerId(MotionEvent event, int pointerIndex);
        public float getX(MotionEvent event, int pointerIndex);
    }

    static class MotionEventCompatImpl implements MotionEventCompatApi {
        @Override
        public int getPointerId(MotionEvent event, int pointerIndex) {
            return MotionEventHelper.getPointerId(event, pointerIndex);
        }
        @Override
        public float getX(MotionEvent event, int pointerIndex) {
            return MotionEventHelper.getX(event, pointerIndex);
        }
    }

    /**
     * Created once when the class loads; both static methods go through it.
     */
    static final MotionEventCompatApi impl = new MotionEventCompatImpl();

    /**
     * pointerIndex is an index from 0 to getPointerCount() minus 1, not a pointer id.
     */
    public static int getPointerId(MotionEvent event, int pointerIndex) {
        return impl.getPointerId(event, pointerIndex);
    }

    public static float getX(MotionEvent event, int pointerIndex) {
        return impl.getX(event, pointerIndex);
    }

}
