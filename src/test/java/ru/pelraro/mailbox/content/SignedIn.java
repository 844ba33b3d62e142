package ru.pelraro.mailbox.content;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import gmail.google.mail.app.R;
import gmail.google.mail.app.launch.AppLauncher;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import mailservice.MailService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.AccountCredentials;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.auth.LoginActivity;
import ru.pelraro.auth.LoginScreenFragment;
import ru.pelraro.mailapp.MailRuLoginActivity;
import ru.pelraro.mailapp.service.RemoteCommandService;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

/**
 * Test helper: the started app with accounts as a sign-in leaves them (the login screen's result).
 */
public final class SignedIn {

    private SignedIn() {
    }

    /**
     * The data manager of the started app, once its accounts are read.
     */
    public static CommonDataManager dataManager() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        AppLauncher.ownMailProvider();
        final CommonDataManager dataManager = app.getDataManager();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dataManager.isInitialized();
            }
        });
        return dataManager;
    }

    /**
     * Signs the login in through the login screen and waits until it is the current account.
     */
    public static MailboxProfile signIn(final String login, String password) throws Exception {
        return signIn(login, password, Authenticator.Type.DEFAULT);
    }

    public static MailboxProfile signIn(final String login, String password, Authenticator.Type type) throws Exception {
        final CommonDataManager dataManager = dataManager();
        Intent intent = new Authenticator(RuntimeEnvironment.getApplication())
                .addAccount(null, Authenticator.ACCOUNT_TYPE, "ru.pelraro", null, null).getParcelable(AccountManager.KEY_INTENT);
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, login);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, Authenticator.ACCOUNT_TYPE);
        result.putString(AccountManager.KEY_PASSWORD, password);
        result.putString(AccountManager.KEY_AUTHTOKEN, "session-" + login);
        result.putString("mailru_accountType", type.toString());
        Robolectric.buildActivity(MailRuLoginActivity.class, intent).setup().get().onResult(result);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                MailboxProfile current = dataManager.getMailboxContext().getProfile();
                return current != null && login.equals(current.getLogin());
            }
        });
        return dataManager.getAccount(login);
    }

    /** Keeps what is printed from now on (the mail service stand-in's lines) as it is shown; the caller sets System.out back. */
    public static ByteArrayOutputStream teeOut() {
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                printed.write(b);
            }
        }, true));
        return printed;
    }

    /**
     * Registers a new MyCom mailbox by phone as a new user does from the launcher's start (the
     * test has the launcher's @Config, its screen and AppLauncher.HostAccountManager, and no
     * account yet; the mail service stand-in runs): on the MyCom form's
     * Registration a bad number and then a wrong code are refused, the phone (in its plain form)
     * and the code the service prints confirm it, and the registration form that follows makes
     * the mailbox of the login. Returns the screen that follows, with the new account current.
     */
    public static FragmentActivity registerByPhone(final String login, String phone) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = teeOut();
        try {
            LoginActivity signIn = (LoginActivity) AppLauncher.launch();
            signIn.getWindow().getDecorView().findViewWithTag(EmailServiceResources.MailServiceResources.MYCOM).performClick();
            waitFor(() -> signIn.getLoginFragment2() instanceof LoginScreenFragment && signIn.getLoginFragment2().getView() != null);
            ViewGroup form = (ViewGroup) signIn.getLoginFragment2().getView();
            form.getChildAt(form.getChildCount() - 1).performClick();
            Activity step = started(signIn);
            EditText code = (EditText) step.findViewById(R.id.code);
            ((EditText) step.findViewById(R.id.phone)).setText("12");
            step.findViewById(R.id.send_code).performClick();
            waitFor(() -> findText(step.getWindow().getDecorView(), step.getString(R.string.reg_err_invalid)) != null);
            assertFalse(code.isEnabled());
            ((EditText) step.findViewById(R.id.phone)).setText(phone);
            step.findViewById(R.id.send_code).performClick();
            String text = "(signup, " + phone + "): ";
            waitFor(() -> printed.toString("UTF-8").contains(text) && code.isEnabled());
            String sent = printed.toString("UTF-8").substring(printed.toString("UTF-8").indexOf(text) + text.length()).substring(0, 6);
            code.setText(sent.equals("000000") ? "111111" : "000000");
            step.findViewById(R.id.confirm).performClick();
            waitFor(() -> findText(step.getWindow().getDecorView(), step.getString(R.string.reg_err_invalid)) != null);
            code.setText(sent);
            step.findViewById(R.id.confirm).performClick();
            waitFor(step::isFinishing);
            shadowOf(signIn).receiveResult(step.getIntent(), shadowOf(step).getResultCode(), shadowOf(step).getResultIntent());

            Activity registration = started(signIn);
            ((EditText) registration.findViewById(R.id.text_first_name)).setText("Dan");
            ((EditText) registration.findViewById(R.id.text_second_name)).setText("Brown");
            ((EditText) registration.findViewById(R.id.text_login)).setText(login);
            registration.findViewById(R.id.button_reg_next).performClick();
            waitFor(registration::isFinishing);
            FragmentActivity next = started(registration);
            waitFor(() -> dataManager().getMailboxContext().getProfile() != null
                    && dataManager().getMailboxContext().getProfile().getLogin().equals(login + "@" + next.getString(R.string.main_domain)));
            return next;
        } finally {
            System.setOut(out);
        }
    }

    /**
     * Runs the next started service that has the action, or the class, as the system would.
     */
    public static void runStarted(final String actionOrClass) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = {null};
        final String[] name = {null};
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                ResolveInfo info = app.getPackageManager().resolveService(i, 0);
                name[0] = info == null ? null : info.serviceInfo.name;
                found[0] = actionOrClass.equals(i.getAction()) || actionOrClass.equals(name[0]) ? i : null;
            }
            return found[0] != null;
        });
        @SuppressWarnings("unchecked")
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(name[0]);
        Robolectric.buildService(service, found[0]).create().startCommand(0, 1);
    }

    /** Builds the screen that the activity (or the app) started next, as the system would resolve it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T started(final Activity activity) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        intent = intent != null ? intent : shadowOf(app).getNextStartedActivity();
        if (intent.getComponent() == null) {
            intent.setClassName(activity, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        }
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertTrue("timed out", condition.call());
    }

    /** Switches the account's transport as the app's remote command does (RemoteCommandService ACTION_SET_TRANSPORT). */
    public static void setTransport(final String login, final MailboxProfile.TransportType transport) throws Exception {
        Robolectric.buildService(RemoteCommandService.class, new Intent("ru.pelraro.mailapp.ACTION_SET_TRANSPORT")
                .putExtra("account", login).putExtra("transport", transport.name())).create().startCommand(0, 1);
        waitFor(() -> dataManager().getAccount(login).getTransportType() == transport);
    }

    /**
     * Signs the login in through the login screen with the session that the service (the mail
     * service stand-in) gives for the password, and waits until it is the current account.
     */
    public static MailboxProfile signInOnService(final String login, String password) throws Exception {
        final CommonDataManager dataManager = dataManager();
        Bundle result = Authenticator.Type.DEFAULT.getMPopStrategy().authenticate(RuntimeEnvironment.getApplication(),
                new AccountCredentials(login, password), new Bundle());
        Intent intent = new Authenticator(RuntimeEnvironment.getApplication())
                .addAccount(null, Authenticator.ACCOUNT_TYPE, "ru.pelraro", null, null).getParcelable(AccountManager.KEY_INTENT);
        Robolectric.buildActivity(MailRuLoginActivity.class, intent).setup().get().onResult(result);
        waitFor(() -> dataManager.getMailboxContext().getProfile() != null
                && login.equals(dataManager.getMailboxContext().getProfile().getLogin()));
        return dataManager.getAccount(login);
    }

    /**
     * Registers a new mailbox by phone at the mail service stand-in (the phone, the code it
     * printed, the form with the phone token) and ends as the phone registration does: the
     * account signed in as phone-confirmed (Type.SMS) with the password the service generated,
     * and the phone stored on it.
     */
    public static MailboxProfile registerByPhone(MailService service, String login, String phone) throws Exception {
        String api = "http://" + service.host() + "/api/v1/user/signup";
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        String regToken;
        try {
            regToken = new JSONObject(new Scanner(new URL(api + "/phone?phone=" + URLEncoder.encode(phone, "UTF-8")).openStream(), "UTF-8")
                    .useDelimiter("\\A").next()).getJSONObject("body").getString("reg_token");
        } finally {
            System.setOut(out);
            out.print(printed);
        }
        String code = printed.toString("UTF-8").substring(printed.toString("UTF-8").lastIndexOf("): ") + 3).trim();
        String phoneToken = new JSONObject(new Scanner(new URL(api + "/phone/confirm?reg_token=" + regToken + "&code=" + code).openStream(), "UTF-8")
                .useDelimiter("\\A").next()).getJSONObject("body").getString("phone_token");
        String password = new JSONObject(new Scanner(new URL(api + "?reg_token=" + phoneToken + "&login=" + login
                + "&name.first=Phone&name.last=User").openStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject("body").getString("password");
        Bundle result = Authenticator.Type.SMS.getMPopStrategy().authenticate(RuntimeEnvironment.getApplication(),
                new AccountCredentials(login, password), new Bundle());
        Intent intent = new Authenticator(RuntimeEnvironment.getApplication())
                .addAccount(null, Authenticator.ACCOUNT_TYPE, "ru.pelraro", null, null).getParcelable(AccountManager.KEY_INTENT);
        final CommonDataManager dataManager = dataManager();
        Robolectric.buildActivity(MailRuLoginActivity.class, intent).setup().get().onResult(result);
        waitFor(() -> dataManager.getMailboxContext().getProfile() != null
                && login.equals(dataManager.getMailboxContext().getProfile().getLogin()));
        Authenticator.getAccountManager(RuntimeEnvironment.getApplication())
                .setAuthTokenForAccount(new Account(login, Authenticator.ACCOUNT_TYPE), "phone_number", phone.replace("+", ""));
        return dataManager.getAccount(login);
    }

    /** The activity's fragment of the type, or null. */
    public static <T> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** A TextView of the view tree with the given text, or null. */
    public static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the app's requests end (up to 3 s), such as the main screen's load, which a pull while it runs would join. */
    public static void endRequests() throws Exception {
        for (int i = 0; i < 60 && !RequestArbitor.from(RuntimeEnvironment.getApplication()).hasNoActiveRequests(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }
}
