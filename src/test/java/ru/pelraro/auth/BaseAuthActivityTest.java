package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Application;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import gmail.google.mail.app.launch.AppLauncher;
import mailservice.MailService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

import gmail.google.mail.app.R;
import ru.pelraro.OAuthParams;
import ru.pelraro.auth.webview.AuthWebViewFragment;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.registration.ui.DoregistrationFragment;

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

    @Test
    public void signInAfterTheRegistrationGoesOnWithTheKeptCredential() throws Exception {
        MailService service = AppLauncher.startMailService("");
        // the service registers an outside mailbox at its first sign-in: the token of that registration
        HttpURLConnection auth = (HttpURLConnection) new URL("http://" + service.host() + "/cgi-bin/auth").openConnection();
        auth.setDoOutput(true);
        auth.getOutputStream().write("Login=bob@yahoo.com&access_token=a-1".getBytes("UTF-8"));
        String token = new JSONObject(new Scanner(auth.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject("body").getString("token");
        Bundle extra = new Bundle();
        extra.putBoolean(Authenticator.EXTRA_OAUTH_CODE, true);
        Bundle args = new Bundle();
        args.putSerializable(DoregistrationFragment.ARG_PARAMETER, new DoregistrationParameter("bob@yahoo.com", token));
        args.putString("password", "refresh-1");
        args.putString("mailru_accountType", "YAHOO_OAUTH");
        args.putBundle("extra_bundle", extra);
        DoregistrationFragment fragment = new DoregistrationFragment();
        fragment.setArguments(args);
        mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ((EditText) fragment.getView().findViewById(R.id.text_first_name)).setText("Bob");
        ((EditText) fragment.getView().findViewById(R.id.text_second_name)).setText("Smith");
        try {
            fragment.getView().findViewById(R.id.button_reg_next).performClick();
            SignedIn.waitFor(() -> !mActivity.messages.isEmpty() && last().getId() == Message.Id.AUTHENTICATE);
        } finally {
            service.stop();
        }

        Bundle authenticate = last().getBundle();
        assertEquals("refresh-1", authenticate.getString("password"));
        assertFalse(authenticate.getBundle("extra_bundle").containsKey(Authenticator.EXTRA_OAUTH_CODE));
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
