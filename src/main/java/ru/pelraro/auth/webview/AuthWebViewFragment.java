package ru.pelraro.auth.webview;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import ru.pelraro.OAuthParams;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.Message;
import ru.pelraro.auth.MessageHandler;
import ru.pelraro.auth.request.CookieNetworkCommand;

/**
 * The web sign-in of an OAuth provider (argument "mailru_accountType": OAUTH, OUTLOOK_OAUTH or
 * YAHOO_OAUTH). It opens the auth service's page for the provider (cgi-bin/oauth2_&lt;provider&gt;_auth
 * with the client, scope, redirect address and response_type=code); when the page sends the
 * browser to the redirect address, the code it carries is handed to the screen as an
 * AUTHENTICATE request (an error, as AUTH_ERROR) and the page closes.
 */
public class AuthWebViewFragment extends Fragment {

    private Authenticator.Type mType;
    private OAuthParams mParams;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mType = Authenticator.Type.valueOf(getArguments().getString("mailru_accountType"));
        mParams = paramsOf(mType);
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setClickable(true);
        inflateView(root);
        return root;
    }

    public static OAuthParams paramsOf(Authenticator.Type type) {
        switch (type) {
            case OUTLOOK_OAUTH:
                return OAuthParams.OUTLOOK;
            case YAHOO_OAUTH:
                return OAuthParams.YAHOO;
            default:
                return OAuthParams.GOOGLE;
        }
    }

    static String providerOf(Authenticator.Type type) {
        switch (type) {
            case OUTLOOK_OAUTH:
                return "outlook";
            case YAHOO_OAUTH:
                return "yahoo";
            default:
                return "google";
        }
    }

    /**
     * Puts the web view into the view and opens the provider's page.
     */
    protected void inflateView(View view) {
        WebView webView = new WebView(view.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return handleUrl(url);
            }
        });
        ((ViewGroup) view).addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(buildAuthUrl());
    }

    String buildAuthUrl() {
        Uri.Builder builder = new CookieNetworkCommand.AuthApiFactory().createApiSettings(getActivity()).getUrlBuilder();
        builder.appendPath("cgi-bin").appendPath("oauth2_" + providerOf(mType) + "_auth")
                .appendQueryParameter("client_id", mParams.getClientId())
                .appendQueryParameter("redirect_uri", mParams.getRedirectUri())
                .appendQueryParameter("scope", mParams.getScope())
                .appendQueryParameter("response_type", "code");
        String login = getArguments().getString("add_account_login");
        if (login != null) {
            builder.appendQueryParameter("login_hint", login);
        }
        return builder.build().toString();
    }

    /**
     * @return true when the address is the redirect one, which the fragment handles itself
     */
    boolean handleUrl(String url) {
        if (url == null || !url.startsWith(mParams.getRedirectUri())) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        MessageHandler handler = (MessageHandler) getActivity();
        close();
        if (code != null) {
            Bundle extra = new Bundle();
            extra.putBoolean(Authenticator.EXTRA_OAUTH_CODE, true);
            Bundle bundle = new Bundle();
            bundle.putString("authAccount", getArguments().getString("add_account_login"));
            bundle.putString("password", code);
            bundle.putString("mailru_accountType", mType.toString());
            bundle.putBundle("extra_bundle", extra);
            handler.onMessageHandle(new Message(Message.Id.AUTHENTICATE, bundle));
        } else {
            handler.onMessageHandle(new Message(Message.Id.AUTH_ERROR, null, uri.getQueryParameter("error_description")));
        }
        return true;
    }

    private void close() {
        if (isAdded()) {
            getFragmentManager().popBackStack();
        }
    }
}
