package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import gmail.google.mail.app.launch.AppLauncher;
import mailservice.MailService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.auth.LoginActivity;
import ru.pelraro.fragments.mailbox.MailsListFragment;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.mailbox.content.SignedIn;

/**
 * The app against the mail service stand-in, as a user goes: with no account, the start leads to
 * the sign-in screen; on the own service's form a wrong password is refused, the right one adds the
 * account (with its password, session and type) and the message list follows. A message written
 * there to the second account is sent; that account, added from the accounts list and signed in
 * the same way, finds it in its Inbox list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppLauncher.HostAccountManager.class) // the launcher's screen: the row shows
public class SignInTest {

    @Test
    public void signInSendAndReceiveThroughTheMailService() throws Exception {
        MailService service = AppLauncher.startMailService("alice@pelraro.ru:secret,bob@pelraro.ru:secret2");
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        try {
            LoginActivity login = (LoginActivity) AppLauncher.launch();
            login.getWindow().getDecorView().findViewWithTag(EmailServiceResources.MailServiceResources.MAILRU).performClick();
            type(login, "alice", "wrong");
            SignedIn.waitFor(() -> login.getString(R.string.mailapp_wrong_name_password).equals(ShadowToast.getTextOfLatestToast()));
            // a first sign-in: the button says Sign in, and each field what it takes
            List<View> fields = new ArrayList<>();
            collect(login.getLoginFragment2().getView(), fields);
            assertEquals(login.getString(R.string.email), ((EditText) fields.get(0)).getHint().toString());
            assertEquals(login.getString(R.string.password), ((EditText) fields.get(1)).getHint().toString());
            assertEquals("Sign in", ((Button) fields.get(2)).getText().toString());
            FragmentActivity list = signIn(login, "alice", "secret");
            Account alice = new Account("alice@pelraro.ru", Authenticator.ACCOUNT_TYPE);
            AccountManager accounts = AccountManager.get(app);
            assertEquals("secret", accounts.getPassword(alice));
            assertEquals(accounts.peekAuthToken(alice, "ru.pelraro"), accounts.peekAuthToken(alice, "ru.pelraro.mpop.token"));
            assertTrue(accounts.peekAuthToken(alice, "ru.pelraro") != null);
            assertEquals(Authenticator.Type.DEFAULT.toString(), accounts.getUserData(alice, "type"));

            shadowOf(list).clickMenuItem(R.id.toolbar_action_new);
            FragmentActivity write = SignedIn.started(list);
            SignedIn.waitFor(() -> write.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
            NewMailFragment form = (NewMailFragment) write.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            ((CompoundLetterView) form.getView().findViewById(R.id.to)).getEditText().setText("bob@pelraro.ru");
            ((EditText) form.getView().findViewById(R.id.subject)).setText("Lunch at noon");
            ((EditText) form.getView().findViewById(R.id.mailbox_create_new_body)).setText("See you");
            form.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_send));
            SignedIn.waitFor(() -> write.isFinishing());

            View addAccount = find(list.getWindow().getDecorView(), list.getString(R.string.add_account));
            addAccount.performClick();
            LoginActivity second = (LoginActivity) SignedIn.started(list);
            second.getWindow().getDecorView().findViewWithTag(EmailServiceResources.MailServiceResources.MAILRU).performClick();
            type(second, "bob", "secret2");
            SignedIn.waitFor(() -> second.isFinishing() && "bob@pelraro.ru".equals(app.getDataManager().getMailboxContext().getProfile().getLogin()));
            SignedIn.waitFor(() -> find(listOf(list).getView(), "Lunch at noon") != null);
            assertTrue(find(listOf(list).getView(), "alice") != null);
        } finally {
            service.stop();
        }
    }

    @Test
    public void googleRowSignsInOnTheProvidersPage() throws Exception {
        MailService service = AppLauncher.startMailService("ann@gmail.com:secret");
        try {
            LoginActivity login = (LoginActivity) AppLauncher.launch();
            googlePage(login, "wrong");
            SignedIn.waitFor(() -> "Wrong login or password".equals(ShadowToast.getTextOfLatestToast()));
            googlePage(login, "secret");
            SignedIn.waitFor(() -> login.isFinishing() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            FragmentActivity list = SignedIn.started(login);
            assertEquals("ann@gmail.com", ((MailApplication) RuntimeEnvironment.getApplication()).getDataManager().getMailboxContext().getProfile().getLogin());
            assertTrue(listOf(list).isVisible());
        } finally {
            service.stop();
        }
    }

    /** Taps the Google row and signs in on the provider's page it opens, with the password: its redirect goes to the page's web view. */
    private static void googlePage(LoginActivity activity, String password) throws Exception {
        activity.getWindow().getDecorView().findViewWithTag(EmailServiceResources.MailServiceResources.GOOGLE).performClick();
        SignedIn.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("auth_web_view") != null
                && ((ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("auth_web_view").getView()).getChildCount() > 0);
        WebView page = (WebView) ((ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("auth_web_view").getView()).getChildAt(0);
        HttpURLConnection form = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl() + "&login=ann@gmail.com&password=" + password).openConnection();
        form.setInstanceFollowRedirects(false);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, form.getHeaderField("Location"));
        SignedIn.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("auth_web_view") == null);
    }

    /** Signs in on the form with the right password; the screen that follows, with its message list shown. */
    private static FragmentActivity signIn(LoginActivity login, String name, String password) throws Exception {
        type(login, name, password);
        SignedIn.waitFor(() -> login.isFinishing() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        FragmentActivity list = SignedIn.started(login);
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        assertEquals(name + "@pelraro.ru", app.getDataManager().getMailboxContext().getProfile().getLogin());
        assertTrue(listOf(list).isVisible());
        return list;
    }

    private static MailsListFragment listOf(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MailsListFragment) {
                return (MailsListFragment) fragment;
            }
        }
        throw new AssertionError("no message list on " + activity);
    }

    /** Types the login and the password on the service's form and presses its Sign in button. */
    private static void type(LoginActivity activity, String login, String password) throws Exception {
        SignedIn.waitFor(() -> activity.getLoginFragment2().getView() instanceof ViewGroup
                && ((ViewGroup) activity.getLoginFragment2().getView()).getChildCount() > 3);
        List<View> fields = new ArrayList<>();
        collect(activity.getLoginFragment2().getView(), fields);
        ((EditText) fields.get(0)).setText(login);
        ((EditText) fields.get(1)).setText(password);
        fields.get(2).performClick();
    }

    private static void collect(View view, List<View> found) {
        if (view instanceof EditText || view instanceof Button) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** The clickable view that shows the text (or holds a view that does). */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found.isClickable() || !(view.isClickable()) ? found : view;
            }
        }
        return null;
    }
}
