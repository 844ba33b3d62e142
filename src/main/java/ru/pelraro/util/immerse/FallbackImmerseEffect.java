/*
 * Keeps the screen in its shown state: it shows on attach, always reports itself active and keeps
 * the base no-op onHide, so toggle always calls show.
 */
package ru.pelraro.util.immerse;

import android.view.View;

class FallbackImmerseEffect extends ImmerseEffect {


    @Override
    public void onAttach() {
        show();
    }

    @Override
    public void onShow() {
        // When the action bar is already showing, the flags are applied at once and no applied
        // notice is sent.
        if (getActionBar().isShowing()) {
            getDecorView().setSystemUiVisibility(getUiFlags());
            getDecorView().requestLayout();
        } else {
            // If the flags need changing, the steps fire at 350 ms (flags), 850 ms (action bar)
            // and 1100 ms (notice). Otherwise the flags step is skipped and the other two fire at
            // 500 and 750 ms.
            int delay = 0;
            if (getDecorView().getSystemUiVisibility() != getUiFlags()) {
                delay = 350;
                postDelayed(new SetUiFlagsAction(getUiFlags()), delay);
            }
            postDelayed(new ShowActionBarAction(), delay + 500);
            postDelayed(new NotifyAppliedAction(), delay + 500 + 250);
        }
    }

    protected int getUiFlags() {
        return View.SYSTEM_UI_FLAG_VISIBLE;
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
