package gmail.google.mail.app.launch;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app starts as its host starts it, from the manifest's launcher, and a user with no account
 * is taken from the splash screen to sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.HostAccountManager.class)
public class LaunchTest {

    @Test
    public void userWithNoAccountIsRoutedToSignIn() throws Exception {
        Activity onScreen = AppLauncher.launch();

        assertEquals("ru.pelraro.mailapp.MailRuLoginActivity", onScreen.getClass().getName());
    }
}
