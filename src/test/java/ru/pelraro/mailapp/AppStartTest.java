package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.Locator;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.push.PushMessagesTransport;

/**
 * The app as it starts: the setups fill the locator every part reads, and adding an account
 * leads from the app's authenticator to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void setupsRegisterTheServices() {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        Locator locator = Locator.from(app);

        assertNotNull(locator.locate(RequestArbitor.class));
        assertNotNull(locator.locate(AnalyticsLogger.class));
        assertNotNull(locator.locate(PushMessagesTransport.class));
        assertTrue(locator.locate(CommonDataManager.class) == app.getDataManager());
        assertNotNull(app.getAccountManagerWrapper());
    }

    @Test
    public void addingAnAccountOpensTheLoginScreen() {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        Intent login = new Authenticator(app).addAccount(null, Authenticator.ACCOUNT_TYPE, "ru.pelraro", null, null)
                .getParcelable(AccountManager.KEY_INTENT);

        ResolveInfo target = app.getPackageManager().resolveActivity(login, 0);

        assertEquals(MailRuLoginActivity.class.getName(), target.activityInfo.name);
    }
}
