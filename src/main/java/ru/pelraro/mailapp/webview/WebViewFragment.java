/*
 * Routes the inherited view inflation through WebViewInflater, which handles any failure.
 */
package ru.pelraro.mailapp.webview;

import android.view.View;

import ru.pelraro.auth.webview.AuthWebViewFragment;

public class WebViewFragment extends AuthWebViewFragment {

    @Override
    protected void inflateView(final View view) {
        final WebViewInflater inflater = new WebViewInflater(getActivity());
        inflater.inflateThen(new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches the parent's inflateView from inside the
                // anonymous Runnable.
                WebViewFragment.super.inflateView(view);
            }
        });
    }
}
