/*
 * Holds the state the ad wrappers share: a context, the Interstitial configuration, an optional
 * MailboxListFragment listener and a shown flag. dispose() only sets the flag. The subclasses and
 * notifyDismissed check isShown() before calling the listener, so once the flag is set they send
 * no more load, fail or close notices to the listener.
 */
package ru.pelraro.fragments;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.fragments.adapter.AdController;
import ru.pelraro.fragments.mailbox.MailboxListFragment;
import ru.pelraro.mailbox.content.Interstitial;

public abstract class InterstitialBase implements AdController {
    private final Context context;
    private final Interstitial interstitial;
    @Nullable
    private final MailboxListFragment listener;
    /**
     * Despite its name, this is set by dispose() and works as the flag that stops listener
     * callbacks.
     */
    private boolean shown;

    public InterstitialBase(Context context, Interstitial interstitial, @Nullable MailboxListFragment listener) {
        this.listener = listener;
        this.context = context;
        this.interstitial = interstitial;
    }

    public Context getContext() {
        return context;
    }

    public Interstitial getInterstitial() {
        return interstitial;
    }

    @Nullable
    public MailboxListFragment getListener() {
        return listener;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    @Override
    public void dispose() {
        // Subclasses that override this must call super so the flag is set.
        setShown(true);
    }

    protected void notifyDismissed() {
        MailboxListFragment listener = getListener();
        // The listener is optional, so the call is skipped when it is null or after dispose.
        if (listener != null && !isShown()) {
            listener.onInterstitialClosed();
        }
    }

    public static class InterstitialAnalytics {
        public boolean isAdSourceExcluded() {
            // Always false, so ad analytics are never excluded by source.
            return false;
        }

        public String getLocationName(Interstitial interstitial) {
            // Uses the location enum constant's name, for example a constant STARTUP gives
            // "STARTUP".
            return interstitial.getLocation().name();
        }

    }
}
