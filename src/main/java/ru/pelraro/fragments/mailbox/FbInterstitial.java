/*
 * Interstitial ad activity that closes itself whenever it is paused, unless already finishing;
 * resuming does nothing.
 */
package ru.pelraro.fragments.mailbox;

import com.facebook.ads.InterstitialAdActivity;

import ru.pelraro.ActivityLifecycleTracker.ResumeCallbacks;

public class FbInterstitial extends InterstitialAdActivity implements ResumeCallbacks {

    @Override
    public void onResumed() {

    }

    @Override
    public void onPaused() {
        if (!isFinishing()) {
            finish();
        }
    }
}
