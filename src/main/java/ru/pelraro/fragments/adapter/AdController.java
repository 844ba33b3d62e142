/*
 * Contract for an ad that can be requested, shown and disposed of.
 */
package ru.pelraro.fragments.adapter;

public interface AdController {

    void dispose();
    void requestAd();
    void showAd();
}
