/*
 * Shows PIN progress as a row of dot images and keeps a count of the filled dots. A dot's
 * TransitionDrawable runs forward when a digit is added and backward when one is removed, and its
 * tag is set to "checked" or "not_checked" to match. Each dot's drawable must be a
 * TransitionDrawable.
 */
package ru.pelraro.fragments.settings.pin;

import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;

class PinDotsView {

    private ImageView[] dots;
    private static String CHECKED_TAG = "checked";
    private static String NOT_CHECKED_TAG = "not_checked";
    private int filledCount;

    PinDotsView(View view, int[] ids) {
        dots = new ImageView[ids.length];
        for (int i = 0; i < ids.length; i++) {
            dots[i] = (ImageView) view.findViewById(ids[i]);
        }
    }

    public void addDot() {
        // Ignored once every dot is filled, which matches the keyboard's four-digit limit.
        if (filledCount < dots.length) {
            ((TransitionDrawable) dots[filledCount].getDrawable()).startTransition(100);
            setDotTag(filledCount++, CHECKED_TAG);
        }
    }

    public void removeDot() {
        // Ignored when no dot is filled.
        if (filledCount > 0) {
            --filledCount;
            ((TransitionDrawable) dots[filledCount].getDrawable()).reverseTransition(100);
            setDotTag(filledCount, NOT_CHECKED_TAG);
        }
    }

    /**
     * Fills the first count dots with no animation. count must not exceed the number of dots, and
     * dots past count are left as they are.
     */
    public void setFilled(int count) {
        this.filledCount = count;
        for (int i = 0; i < filledCount; i++) {
            ((TransitionDrawable) dots[i].getDrawable()).startTransition(0);
            setDotTag(i, CHECKED_TAG);
        }
    }

    private void setDotTag(int pos, String tag) {
        dots[pos].setTag(tag);
    }

}
