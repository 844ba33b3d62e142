/*
 * Stand-in for the Facebook Audience Network interstitial ad under its shortened name (a(listener)
 * sets the listener, b() loads, d() shows, a() destroys). This is an ads service and none is
 * reached here: every load ends in onError with "No fill", and nothing is ever shown.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class h implements a {
    private final String mPlacementId;
    private g mListener;

    public h(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void a(g listener) {
        mListener = listener;
    }

    public void b() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(h.this, new c("No fill for placement " + mPlacementId));
                }
            }
        });
    }

    /** Shows the ad if one was loaded; none ever is. */
    public boolean d() {
        return false;
    }

    @Override
    public void a() {
        mListener = null;
    }
}
