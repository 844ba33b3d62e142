/*
 * Stand-in for the Facebook Audience Network interstitial activity (ads service: it shows no ad
 * and closes at once).
 */
package com.facebook.ads;

import android.app.Activity;
import android.os.Bundle;

public class InterstitialAdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
