/*
 * Direct calls to MotionEvent.getPointerId and getX for a pointer index.
 */
package ru.pelraro.fragments.utils;

import android.view.MotionEvent;

class MotionEventHelper {
    public static int getPointerId(MotionEvent event, int pointerIndex) {
        return event.getPointerId(pointerIndex);
    }
    public static float getX(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }
}
