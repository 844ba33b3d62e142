/*
 * Contract for reporting the last visible position and requesting loads.
 */
package ru.pelraro.fragments.adapter;

public interface EndlessScrollListener {

    interface LoadCallback {
        void onLoadMore();

        void onLoadEmpty();
    }

    void onPositionVisible(int lastVisiblePosition);
}
