package ru.pelraro.fragments.view;

import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Scroll tests the container views make before they take over a drag from a child.
 */
public final class ScrollHelper {

    private ScrollHelper() {
    }

    /**
     * Whether the view's own content can still scroll horizontally in the given direction
     * (negative: towards its start, positive: towards its end), on every API level.
     */
    public static boolean canScrollHorizontally(View view, int direction) {
        return view != null && ViewCompat.canScrollHorizontally(view, direction);
    }
}
