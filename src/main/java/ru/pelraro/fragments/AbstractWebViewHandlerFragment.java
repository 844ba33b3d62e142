/*
 * Builds the fragment's view through ContentLoader and manages one MailWebViewClient for the mail
 * WebView. Subclasses supply createContentView, and onCreateView runs it through the loader. If
 * loading fails, the error callback shows a toast and returns null, and viewInflated stays false,
 * so the next onResume finishes the host activity. attachWebViewClient releases any earlier client
 * before it installs a new one, and onDetach releases the current one. This way the fragment holds
 * at most one live client at a time.
 */
package ru.pelraro.fragments;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.util.concurrent.Callable;

import ru.pelraro.fragments.mailbox.BaseFragment;
import ru.pelraro.fragments.mailbox.MailWebViewClient;
import ru.pelraro.fragments.mailbox.WebViewClientFactory;
import ru.pelraro.fragments.utils.Callback;
import ru.pelraro.fragments.utils.ContentLoader;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AbstractWebViewHandlerFragment")
public abstract class AbstractWebViewHandlerFragment extends BaseFragment {

    /**
     * Set only inside the loader callable, after createContentView has returned a view. A throw or
     * an error path leaves it false, and onResume uses that to close the screen.
     */
    private boolean viewInflated = false;
    private MailWebViewClient webViewClient;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = ContentLoader.with(getActivity()).load(new Callable<View>() {
            @Override
            public View call() throws Exception {
                View view = createContentView(inflater, container, savedInstanceState);
                viewInflated = true;
                return view;
            }
        }).onError(new Callback<Throwable, View>() {
            @Override
            public View call(Throwable throwable) {
                // On failure the user sees the toast, and onCreateView returns the null from here
                // as the fragment's view.
                showInflateError();
                return null;
            }
        }).get();
        return view;
    }

    protected void showInflateError() {
        Toast.makeText(getActivity(), getString(R.string.webview_inflate_failed), Toast.LENGTH_LONG).show();
    }

    public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onResume() {
        super.onResume();
        // The screen cannot work without its content view, so a failed inflation ends the whole
        // activity rather than showing an empty fragment.
        if (!viewInflated) {
            getActivity().finish();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the client so it does not outlive the fragment's attachment to its activity.
        onPrimaryAction();
    }

    @Keep
    public MailWebViewClient getWebViewClient() {
        return webViewClient;
    }

    protected void attachWebViewClient(WebView mailWebView, MailMessageContent messageContent) {
        // The old client must be released first, because assigning the field below would drop it
        // without calling release().
        onPrimaryAction();
        webViewClient = WebViewClientFactory.from(getContext()).get(getActivity(), messageContent);
        mailWebView.setWebViewClient(webViewClient);
    }

    /**
     * Setting the field to null after release makes repeated calls harmless, so each client is
     * released once even though both attach and detach call this.
     */
    private void onPrimaryAction() {
        if (webViewClient != null) {
            webViewClient.release();
            webViewClient = null;
        }
    }
}
