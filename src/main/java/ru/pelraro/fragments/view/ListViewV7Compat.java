package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list view of a drop-down popup: it measures its height from its rows, up to a limit, so
 * the popup can size itself to its content.
 */
public class ListViewV7Compat extends ListView {

    public ListViewV7Compat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Whether the selector is drawn even in touch mode; popups that need it override this.
     */
    protected boolean isSelectionForced() {
        return false;
    }

    /**
     * The height that shows the given rows (to the last one when endPosition is -1), no more than
     * maxHeight; a row that would only partly fit at or after disallowPartialChildPosition (when
     * not -1) is left out.
     */
    public int measureHeightOfChildren(int widthMeasureSpec, int startPosition, int endPosition, int maxHeight,
                                       int disallowPartialChildPosition) {
        int height = getListPaddingTop() + getListPaddingBottom();
        if (getAdapter() == null) {
            return height;
        }
        int end = endPosition < 0 ? getAdapter().getCount() - 1 : Math.min(endPosition, getAdapter().getCount() - 1);
        for (int i = Math.max(startPosition, 0); i <= end; i++) {
            android.view.View child = getAdapter().getView(i, null, this);
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int next = height + child.getMeasuredHeight() + (i > 0 ? getDividerHeight() : 0);
            if (next >= maxHeight) {
                return disallowPartialChildPosition >= 0 && i > disallowPartialChildPosition ? height : maxHeight;
            }
            height = next;
        }
        return height;
    }
}
