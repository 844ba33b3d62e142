package ru.pelraro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The toolbar of the two-panel screens. On a tablet in landscape it spans the list and the mail
 * panel; while the panel is expanded its content (title and actions) is shown at full width.
 * Its content fades out and stops taking touches while the slide stack beneath it opens.
 */
public class CustomTabletLandscapeToolbar extends CustomToolbar {

    private boolean mExpanded;
    private boolean mNavigationEnabled = true;

    public CustomTabletLandscapeToolbar(Context context) {
        super(context);
    }

    public CustomTabletLandscapeToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabletLandscapeToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setExpanded(boolean expanded) {
        if (mExpanded != expanded) {
            mExpanded = expanded;
            setActivated(expanded);
            requestLayout();
        }
    }

    /**
     * Fades the title, actions and navigation button, not the toolbar's background.
     */
    public void setContentAlpha(float alpha) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(alpha);
        }
    }

    public void setContentEnabled(boolean enabled) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled && (mNavigationEnabled || !isNavigationView(getChildAt(i))));
        }
    }

    /**
     * With navigation disabled the navigation button does not react (while the list is edited).
     */
    public void setNavigationEnabled(boolean enabled) {
        mNavigationEnabled = enabled;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isNavigationView(child)) {
                child.setEnabled(enabled);
            }
        }
    }

    private boolean isNavigationView(View child) {
        return getNavigationContentDescription() != null
                && getNavigationContentDescription().equals(child.getContentDescription())
                || child instanceof android.widget.ImageButton && getNavigationIcon() != null
                && ((android.widget.ImageButton) child).getDrawable() == getNavigationIcon();
    }
}
