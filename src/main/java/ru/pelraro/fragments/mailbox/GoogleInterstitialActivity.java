/*
 * Ad activity that finishes itself whenever the lifecycle tracker reports it paused, unless it is
 * already finishing.
 */
package ru.pelraro.fragments.mailbox;

import com.google.android.gms.ads.AdActivity;

import ru.pelraro.ActivityLifecycleTracker;

public class GoogleInterstitialActivity extends AdActivity implements ActivityLifecycleTracker.ResumeCallbacks {

    @Override
    public void onResumed() {}

    @Override
    public void onPaused() {
        if (!isFinishing()) {
            finish();
        }
    }
}
