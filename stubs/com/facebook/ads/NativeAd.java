/*
 * Stand-in for the Facebook Audience Network native ad, with the shortened member names the app
 * calls (b() load, c() is loaded, d() icon, e() title, f() subtitle, g() body, h() call to action,
 * i() social context, j() id, k() choices link, l() unregister). This is an ads service and none is
 * reached here: every load ends in onError with "No fill", and no ad data is ever held.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {
    private final String mPlacementId;
    private AdListener mListener;

    public NativeAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public static class Image {
        private final String mUrl;

        Image(String url) {
            mUrl = url;
        }

        public String a() {
            return mUrl;
        }
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void b() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(NativeAd.this, new AdError("No fill for placement " + mPlacementId));
                }
            }
        });
    }

    public boolean c() {
        return false;
    }

    public Image d() {
        return null;
    }

    public String e() {
        return null;
    }

    public String f() {
        return null;
    }

    public String g() {
        return null;
    }

    public String h() {
        return null;
    }

    public String i() {
        return null;
    }

    public String j() {
        return mPlacementId;
    }

    public String k() {
        return null;
    }

    public void l() {
    }

    public void registerViewForInteraction(View view) {
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }
}
