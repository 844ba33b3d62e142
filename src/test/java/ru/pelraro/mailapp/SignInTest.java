package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import gmail.google.mail.app.launch.AppLauncher;
import mailservice.MailService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.auth.LoginActivity;
import ru.pelraro.fragments.mailbox.MailsListFragment;
import ru.pelraro.mailbox.content.SignedIn;

/**
 * A user with no account starts the app, picks the own mail service's row on the sign-in screen
 * and types a login and a password on its form, against the mail service stand-in: a wrong
 * password is refused on screen; the right one adds the account and the message list follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppLauncher.HostAccountManager.class) // the launcher's screen: the row shows
public class SignInTest {

    @Test
    public void signInOnTheServiceFormReachesTheMessageList() throws Exception {
        MailService service = AppLauncher.startMailService("alice@pelraro.ru:secret");
        try {
            final LoginActivity login = (LoginActivity) AppLauncher.launch();
            login.getWindow().getDecorView().findViewWithTag(EmailServiceResources.MailServiceResources.MAILRU).performClick();

            type(login, "alice", "wrong");
            SignedIn.waitFor(() -> login.getString(R.string.mailapp_wrong_name_password).equals(ShadowToast.getTextOfLatestToast()));

            type(login, "alice", "secret");
            SignedIn.waitFor(() -> login.isFinishing() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            FragmentActivity list = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(FragmentActivity.class), next)
                    .setup().get();

            boolean messageList = false;
            for (Fragment fragment : list.getSupportFragmentManager().getFragments()) {
                messageList |= fragment instanceof MailsListFragment && fragment.isVisible();
            }
            assertTrue(list.getClass().getName(), messageList);
            MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
            assertNotNull(app.getDataManager().getAccount("alice@pelraro.ru"));
            assertEquals("alice@pelraro.ru", app.getDataManager().getMailboxContext().getProfile().getLogin());
        } finally {
            service.stop();
        }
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
}
