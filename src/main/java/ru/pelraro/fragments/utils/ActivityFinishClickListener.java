/*
 * Click listener that finishes the activity given to it, whichever view was clicked.
 */
package ru.pelraro.fragments.utils;

import android.app.Activity;
import android.view.View;

public class ActivityFinishClickListener implements View.OnClickListener {
    private final Activity activity;

    public ActivityFinishClickListener(Activity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
