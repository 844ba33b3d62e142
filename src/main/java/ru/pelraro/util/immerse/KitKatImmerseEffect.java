/*
 * Implements immersive mode for SDK 19. Hiding hides the action bar first and sets the hide flags
 * after a delay. Showing sets the layout-only flags, or shows the bar directly if those flags are
 * already in place. From attach to detach it listens for system UI visibility changes on the decor
 * view. When the UI is reported fully visible, it shows the action bar after 500 ms and notifies
 * the listener. It also moves the toolbar below the status bar and lifts the fragment container
 * above the navigation bar, reading both sizes from platform dimension resources.
 */
package ru.pelraro.util.immerse;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.DimenRes;
import android.support.v7.widget.Toolbar;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

@TargetApi(Build.VERSION_CODES.KITKAT)
class KitKatImmerseEffect extends ImmerseEffect implements View.OnSystemUiVisibilityChangeListener {
    // LAYOUT_STABLE | LAYOUT_HIDE_NAVIGATION | LAYOUT_FULLSCREEN
    private static final int IMMERSE_FULLSCREEN_FLAG = 1792;
    // the layout flags above plus HIDE_NAVIGATION | FULLSCREEN | IMMERSIVE
    private static final int IMMERSE_NOT_FULLSCREEN_FLAG = 3846;

    /**
     * Tracks the requested state rather than the action bar's, because the bar changes after a
     * delay or in a later call.
     */
    private boolean shown;

    @Override
    public void onAttach() {
        shown = getActionBar().isShowing();
        // Registering here lets visibility changes made by the system, not only by this class,
        // reach onSystemUiVisibilityChange.
        getDecorView().setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    public void onDetach() {
        // Unregistering stops the decor view from calling back into this effect once its fields
        // are cleared.
        getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    @Override
    public void onShow() {
        cancelPendingCallbacks();
        // If the flags differ, only the flags change here and the bar is left as it is. If they
        // already match, the bar is shown directly.
        if (getDecorView().getSystemUiVisibility() != IMMERSE_FULLSCREEN_FLAG) {
            getDecorView().setSystemUiVisibility(IMMERSE_FULLSCREEN_FLAG);
            getDecorView().requestLayout();
        } else {
            getActionBar().show();
        }
        shown = true;
    }

    @Override
    public void onHide() {
        cancelPendingCallbacks();
        // With the bar visible: hide it now, set the flags at 250 ms and notify at 750 ms. With
        // the bar already hidden: set the flags on the next pass (posted with 0) and notify at 500
        // ms.
        if (getActionBar().isShowing()) {
            getActionBar().hide();
            postDelayed(new SetUiFlagsAction(IMMERSE_NOT_FULLSCREEN_FLAG), 250);
            postDelayed(new NotifyAppliedAction(), 250 + 500);
        } else {
            postDelayed(new SetUiFlagsAction(IMMERSE_NOT_FULLSCREEN_FLAG), 0);
            postDelayed(new NotifyAppliedAction(), 500);
        }
        shown = false;
    }

    @Override
    public boolean isActive() {
        return shown;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Only a report of fully visible UI acts here. The listener is told at once, while the bar
        // appears 500 ms later.
        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            postDelayed(new ShowActionBarAction(), 500);
            notifyApplied();
        }
    }

    @Override
    public void applyInsets(Context context, Toolbar toolbar, View fragmentContainer) {
        // After the base sets the toolbar's top margin, this gives the fragment container a bottom
        // margin equal to the navigation bar size. The container's params must be
        // MarginLayoutParams.
        super.applyInsets(context, toolbar, fragmentContainer);
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fragmentContainer.getLayoutParams();
        layoutParams.bottomMargin = getNavigationBarInset(fragmentContainer.getContext().getApplicationContext());
        fragmentContainer.setLayoutParams(layoutParams);
        fragmentContainer.invalidate();
    }

    @Override
    protected int getStatusBarInset(Context context) {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name. An id of 0 means it was not
        // found, and the inset stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @DimenRes
    private static int getNavigationBarInset(Context context) {
        // Returns 0 when the device appears to have hardware keys.
        if (hasNavigationBar(context)) {
            final Resources resources = context.getResources();
            final int orientation = resources.getConfiguration().orientation;
            final int resourceId;
            // Portrait always uses navigation_bar_height. In landscape, large screens use
            // navigation_bar_height_landscape and smaller ones use navigation_bar_width. A missing
            // resource gives 0.
            if (isLargeScreen(context)) {
                resourceId = resources.getIdentifier(
                        (orientation == Configuration.ORIENTATION_PORTRAIT) ? "navigation_bar_height" : "navigation_bar_height_landscape",
                        "dimen",
                        "android"
                );
            } else {
                resourceId = resources.getIdentifier(
                        (orientation == Configuration.ORIENTATION_PORTRAIT) ? "navigation_bar_height" : "navigation_bar_width",
                        "dimen", "android"
                );
            }
            return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
        }
        return 0;
    }

    private static boolean hasNavigationBar(Context context) {
        // A navigation bar is assumed only when there is neither a permanent menu key nor a
        // hardware back key.
        return (!ViewConfiguration.get(context).hasPermanentMenuKey() && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK));
    }

    private static boolean isLargeScreen(Context context) {
        // Masks out the size bits. LARGE and XLARGE count as large; for example, a NORMAL layout
        // gives false.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
