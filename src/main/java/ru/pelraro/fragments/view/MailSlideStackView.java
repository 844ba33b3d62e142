/*
 * Slide stack view that limits child scrolling to one direction and clips the first child's
 * background to the area right of the last child.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import ru.pelraro.view.slide.SlideStackView;

public class MailSlideStackView extends SlideStackView {

    public MailSlideStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MailSlideStackView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.style.Theme_Black);
    }

    public MailSlideStackView(Context context) {
        this(context, null);
    }

    @Override
    protected boolean canScroll(View view, boolean right, int delta) {
        // Scroll is reported only for right moves, checking the view against the negated delta.
        return right && ScrollHelper.canScrollHorizontally(view,
                -delta);
    }

    @Override
    protected void drawChildBackground(Canvas canvas, int childIndex, Rect margin) {
        if (childIndex == 0) {
            // Start the margin at the last child's right edge; if that reaches margin.right the
            // rect is empty and nothing is drawn.
            margin.left = getChildRect(getChildAt(getChildCount() - 1)).right;
            if (!margin.isEmpty()) {
                super.drawChildBackground(canvas, childIndex, margin);
            }
        } else {
            super.drawChildBackground(canvas, childIndex, margin);
        }
    }
}
