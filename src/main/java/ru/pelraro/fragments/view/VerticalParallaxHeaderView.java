package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A list header whose content moves at half the list's scroll speed, so it seems to lie behind
 * the list.
 */
public class VerticalParallaxHeaderView extends FrameLayout {

    public VerticalParallaxHeaderView(Context context) {
        this(context, null);
    }

    public VerticalParallaxHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalParallaxHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollOffset(int scrollOffset) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(scrollOffset / 2f);
        }
    }
}
