package ru.pelraro.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * The app's toolbar: gives access to its title view, and lets its background and title fade
 * separately (a toolbar over a scrolling header).
 */
public class CustomToolbar extends Toolbar {

    public CustomToolbar(Context context) {
        super(context);
    }

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The view that shows the title; the toolbar creates it once a title is set.
     */
    public View getTitleView() {
        if (getTitle() == null) {
            setTitle("");
        }
        CharSequence title = getTitle();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView && title.equals(((TextView) child).getText())) {
                return child;
            }
        }
        return null;
    }

    /**
     * @param alpha from 0 (transparent) to 1 (opaque)
     */
    public void setBackgroundAlpha(float alpha) {
        Drawable background = getBackground();
        if (background != null) {
            background.mutate().setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, alpha))));
        }
    }

    public void setTitleAlpha(float alpha) {
        View title = getTitleView();
        if (title != null) {
            title.setAlpha(Math.max(0f, Math.min(1f, alpha)));
        }
    }
}
