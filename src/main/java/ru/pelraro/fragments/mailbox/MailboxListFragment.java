package ru.pelraro.fragments.mailbox;

/**
 * Listener of an interstitial ad binder: told when the current provider's ad is loaded, when it
 * failed (so the next provider is tried) and when the shown ad was closed.
 */
public interface MailboxListFragment {

    void onInterstitialLoaded();

    void onInterstitialFailed();

    void onInterstitialClosed();
}
