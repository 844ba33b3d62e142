package ru.pelraro.uikit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row that can be marked as the current item: it is then shown selected, with its highlighted
 * text views.
 */
public class HightLightedLayout extends LinearLayout {

    public HightLightedLayout(Context context) {
        super(context);
    }

    public HightLightedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HightLightedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHighlighted(boolean highlighted) {
        setSelected(highlighted);
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof HighlightedTextView) {
                ((HighlightedTextView) getChildAt(i)).setHighlighted(highlighted);
            }
        }
    }
}
