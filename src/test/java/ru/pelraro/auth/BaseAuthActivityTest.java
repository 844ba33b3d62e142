package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Application;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.OAuthParams;
import ru.pelraro.auth.webview.AuthWebViewFragment;
import ru.pelraro.registration.ui.AuthDelegate;

/**
 * How a sign-in screen routes the outcome of a sign-in: a session goes to the delegate, a wrong
 * login to the fragments as AUTH_FAILED, a needed second step or registration to their screens
 * with the pending sign-in; and how an OAuth sign-in without credential goes through the
 * provider's page, whose redirect with a code comes back as an AUTHENTICATE request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseAuthActivityTest {

    private TestAuthActivity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(TestAuthActivity.class).create().start().resume().get();
    }

    @Test
    public void outcomesAreRouted() {
        Bundle session = new Bundle();
        session.putString(AccountManager.KEY_ACCOUNT_NAME, "ann@pelraro.ru");
        session.putString(AccountManager.KEY_AUTHTOKEN, "mpop-1");
        mActivity.onResult(session);
        assertSame(session, mActivity.delegate.succeeded);
        assertEquals(Message.Id.AUTH_SUCCEEDED, mActivity.ids().get(0));

        Bundle wrong = new Bundle();
        wrong.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
        mActivity.onResult(wrong);
        assertEquals(Message.Id.AUTH_FAILED, last().getId());

        Bundle secondStep = new Bundle();
        secondStep.putBoolean(Authenticator.EXTRA_SECOND_STEP, true);
        secondStep.putString(Authenticator.EXTRA_SECOND_STEP_TOKEN, "t-1");
        mActivity.onResult(secondStep);
        assertEquals(Message.Id.START_SECOND_STEP, last().getId());
        assertEquals("t-1", last().getBundle().getString(Authenticator.EXTRA_SECOND_STEP_TOKEN));

        Bundle other = new Bundle();
        other.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_INVALID_RESPONSE);
        mActivity.onResult(other);
        assertEquals(Message.Id.AUTH_ERROR, last().getId());
    }

    @Test
    public void oauthWithoutCredentialGoesThroughTheProvidersPage() {
        mActivity.startAuthenticate("bob@hotmail.com", null, Authenticator.Type.OUTLOOK_OAUTH);
        mActivity.getSupportFragmentManager().executePendingTransactions();
        AuthWebViewFragment page = (AuthWebViewFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(BaseAuthActivity.WEB_VIEW_TAG);
        assertNotNull(page);
        WebView webView = (WebView) ((ViewGroup) page.getView()).getChildAt(0);
        String url = Shadows.shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.contains("/cgi-bin/oauth2_outlook_auth?"));
        assertTrue(url, url.contains("login_hint=bob%40hotmail.com"));

        assertTrue(Shadows.shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, OAuthParams.OUTLOOK.getRedirectUri() + "?code=c-1"));

        Message authenticate = last();
        assertEquals(Message.Id.AUTHENTICATE, authenticate.getId());
        assertEquals("c-1", authenticate.getBundle().getString("password"));
        assertEquals("OUTLOOK_OAUTH", authenticate.getBundle().getString("mailru_accountType"));
        assertTrue(authenticate.getBundle().getBundle("extra_bundle").getBoolean(Authenticator.EXTRA_OAUTH_CODE));
    }

    private Message last() {
        return mActivity.messages.get(mActivity.messages.size() - 1);
    }

    /**
     * Records the messages instead of starting sign-ins.
     */
    public static class TestAuthActivity extends BaseAuthActivity {
        final List<Message> messages = new ArrayList<>();
        RecordingDelegate delegate;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(gmail.google.mail.app.R.style.Mail_Theme);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected AuthDelegate createDelegate() {
            delegate = new RecordingDelegate();
            return delegate;
        }

        @Override
        public void onMessageHandle(Message message) {
            messages.add(message);
        }

        List<Message.Id> ids() {
            List<Message.Id> ids = new ArrayList<>();
            for (Message message : messages) {
                ids.add(message.getId());
            }
            return ids;
        }
    }

    static class RecordingDelegate implements AuthDelegate<TestAuthActivity> {
        Bundle succeeded;

        @Override
        public String getAccountType() {
            return null;
        }

        @Override
        public void onAuthSucceeded(TestAuthActivity activity, Bundle result) {
            succeeded = result;
        }
    }
}
