/*
 * A ScrollView that ignores touch events it cannot pass to a child. dispatchTouchEvent drops
 * events whose action carries a non-zero pointer index and events that land outside every child's
 * hit rect. onTouchEvent treats an IllegalArgumentException from the framework handling as an
 * unconsumed event.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ScrollViewFix")
public class ScrollViewFix extends ScrollView {
    public ScrollViewFix(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollViewFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewFix(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // A caught exception makes the event count as not consumed instead of ending the touch
            // handling.
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            //Ignore IllegalArgumentException thrown by the framework touch handling
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Bits from 8 upward of the action hold the pointer index, so secondary-pointer down and
        // up events with a non-zero index are dropped.
        if ((ev.getAction() >> 8) > 0) {
            return false;
        }
        int y = (int) ev.getY();
        int x = (int) ev.getX();
        // Only a point inside some child's hit rect is dispatched; for example, a touch in padding
        // around the child is ignored.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Rect r = new Rect();
            child.getHitRect(r);
            if (r.contains(x, y)) {
                return super.dispatchTouchEvent(ev);
            }
        }
        return false;
    }
}
