package ru.pelraro.fragments.utils;

import android.app.Activity;
import android.view.View;

/**
 * Toolbar navigation listener that acts as the back key of the given activity.
 */
public class NavigationBackListener implements View.OnClickListener {

    private final Activity mActivity;

    public NavigationBackListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(View v) {
        mActivity.onBackPressed();
    }
}
