/*
 * Header-loading callbacks: start, error with status code, refresh, clear and retry, on top of
 * plate-state events.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.fragments.adapter.AdapterListeners;

public interface HeadersListener extends AdapterListeners.PlateStateListener {

    void onLoadStarted();

    void onLoadError(int statusCode);

    void onRefresh();

    void onClear();

    void onRetry();
}
