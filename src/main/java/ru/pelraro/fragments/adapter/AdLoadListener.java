/*
 * Callbacks that report whether an ad load succeeded or failed.
 */
package ru.pelraro.fragments.adapter;

public interface AdLoadListener {

    void onAdLoaded2();
    void onAdFailed();
}
