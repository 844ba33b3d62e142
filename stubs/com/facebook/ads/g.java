/*
 * Stand-in for the Facebook Audience Network interstitial listener under its shortened name.
 */
package com.facebook.ads;

public interface g {
    void onInterstitialDisplayed(a ad);

    void onInterstitialDismissed(a ad);

    void onError(a ad, c error);

    void onAdLoaded(a ad);

    void onAdClicked(a ad);
}
