/*
 * Shows and hides only the action bar and keeps its own visible flag. Showing also resets the
 * system UI to plain visible if any other flags were set. Both actions first drop any callbacks
 * still queued on the handler.
 */
package ru.pelraro.util.immerse;

import android.view.View;

public class ActionBarImmerseEffect extends ImmerseEffect {

    private boolean shown;

    @Override
    public void onAttach() {
        shown = getActionBar().isShowing();
    }

    @Override
    public void onShow() {
        cancelPendingCallbacks();
        if (getDecorView().getSystemUiVisibility() != View.SYSTEM_UI_FLAG_VISIBLE) {
            getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            getDecorView().requestLayout();
        }
        getActionBar().show();
        shown = true;
    }

    @Override
    public void onHide() {
        cancelPendingCallbacks();
        getActionBar().hide();
        shown = false;
    }

    @Override
    public boolean isActive() {
        return shown;
    }
}
