package ru.pelraro.mailbox.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import gmail.google.mail.app.launch.AppLauncher;
import mailservice.Mail;
import mailservice.MailService;
import mailservice.Mailbox;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.LoginActivity;
import ru.pelraro.fragments.settings.ChangePhoneFragment;
import ru.pelraro.fragments.settings.ConfirmPhoneFragment;
import ru.pelraro.fragments.settings.NewPhoneConfirmFragment;
import ru.pelraro.fragments.settings.SecuritySettingsActivity;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.settings.TransportPreferenceActivity;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailapp.DeleteAccountActivity;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailapp.service.RemoteCommandService;
import ru.pelraro.mailbox.cmd.imap.ImapTransport;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.widget.PhoneEditor;

/**
 * J4 against the mail service stand-in: two signed-in accounts; the first is chosen in the main
 * screen's accounts list, moved to IMAP by the remote command service, then signed out in the
 * sign-out dialog (its session ends on the service, the other account becomes current), and
 * signing out the last one there sends the screen to the splash; a sign-in after it shows the
 * Inbox list again. A phone-confirmed account (a
 * mailbox registered by phone) reaches the settings that only such accounts have: Security's
 * sign-out on other devices, Change phone number and Delete account, each confirmed by the codes
 * that the stand-in prints.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagementTest {

    /** What the service printed (the codes it sends), printed on as well. */
    private ByteArrayOutputStream mPrinted;
    private final PrintStream mOut = System.out;

    @Before
    public void setUp() {
        mPrinted = SignedIn.teeOut();
    }

    @After
    public void tearDown() {
        System.setOut(mOut);
    }

    @Test
    public void onlyAccountsSignedInByPhoneAreOfferedForDeletion() throws Exception {
        MailService service = AppLauncher.startMailService("plain@my.com:secret");
        try {
            CommonDataManager dataManager = SignedIn.dataManager();
            SignedIn.signInOnService("plain@my.com", "secret");
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findPreference("delete_account").performClick(settings.getPreferenceScreen());
            ChooseAccountActivity chooser = SignedIn.started(settings);
            // the lone account (of the own service, by password) is not one of the phone: the list stays, with the hint
            assertNull(shadowOf(chooser).getNextStartedActivity());

            SignedIn.registerByPhone(service, "phone@my.com", "+79161234567");
            settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findPreference("delete_account").performClick(settings.getPreferenceScreen());
            ChooseAccountActivity phoneChooser = SignedIn.started(settings);
            phoneChooser.onItemClick(null, null, 0, 0);
            assertNull(shadowOf(phoneChooser).getNextStartedActivity());
            phoneChooser.onItemClick(null, null, 1, 0);
            delete(SignedIn.started(phoneChooser), "phone@my.com", "+79161234567", true);
            assertNull(service.account("phone@my.com"));
            // the app signs it out: the next account is the current one
            SignedIn.waitFor(() -> dataManager.getAccount("phone@my.com") == null
                    && AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(Authenticator.ACCOUNT_TYPE).length == 1);
            assertEquals("plain@my.com", dataManager.getMailboxContext().getProfile().getLogin());

            // the last account, a phone one: chosen at once, deleted, and the app signs out to the splash
            SignedIn.registerByPhone(service, "last@my.com", "+79161234568");
            dataManager.deleteProfile(dataManager.getAccount("plain@my.com"), null);
            settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findPreference("delete_account").performClick(settings.getPreferenceScreen());
            DeleteAccountActivity last = SignedIn.started(SignedIn.started(settings));
            delete(last, "last@my.com", "+79161234568", false);
            assertNull(service.account("last@my.com"));
            SignedIn.waitFor(() -> shadowOf(last).peekNextStartedActivity() != null);
            assertEquals(SplashScreenActivity.class.getName(), shadowOf(last).getNextStartedActivity().getComponent().getClassName());
            assertTrue(dataManager.getAccounts().isEmpty());
        } finally {
            service.stop();
        }
    }

    /** Delete account on the account's screen, its confirmation, and the code sent to the phone (a wrong one first). */
    private void delete(DeleteAccountActivity screen, String login, String phone, boolean wrongFirst) throws Exception {
        assertEquals(login, ((TextView) screen.findViewById(gmail.google.mail.app.R.id.account_email)).getText().toString());
        screen.findViewById(gmail.google.mail.app.R.id.delete_account_btn).performClick();
        SignedIn.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("delete_dialog") != null);
        ((AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("delete_dialog")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String code = printed("(delete_account, " + phone + "): ");
        EditText codeText = (EditText) screen.findViewById(gmail.google.mail.app.R.id.code_text);
        SignedIn.waitFor(() -> codeText.isShown());
        if (wrongFirst) {
            codeText.setText(code.startsWith("0") ? "111111" : "000000");
            String refused = screen.getString(gmail.google.mail.app.R.string.phone_code_invalid);
            SignedIn.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(screen.isFinishing());
        }
        codeText.setText(code);
        SignedIn.waitFor(() -> screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppLauncher.HostAccountManager.class) // the launcher's screen; the host starts the screen the authenticator answers a token with
    public void securityScreenShowsTheAccountsNameAndItsSignOutOnOtherDevices() throws Exception {
        MailService service = AppLauncher.startMailService("ann@pelraro.ru:secret");
        try {
            // a phone-confirmed account (the registration route), and one signed in by password
            SignedIn.registerByPhone("phone", "+79161234567");
            SignedIn.signInOnService("ann@pelraro.ru", "secret");
            Account account = new Account("ann@pelraro.ru", Authenticator.ACCOUNT_TYPE);
            SignedIn.waitFor(() -> "ann".equals(AccountManager.get(RuntimeEnvironment.getApplication()).getUserData(account, "account_key_first_name")));
            SecuritySettingsActivity security = Robolectric.buildActivity(SecuritySettingsActivity.class).setup().get();
            ListView accounts = (ListView) security.findViewById(gmail.google.mail.app.R.id.accounts_list);
            View row = row(accounts, "ann@pelraro.ru");
            assertEquals("ann", ((TextView) row.findViewById(gmail.google.mail.app.R.id.account_name)).getText().toString());
            assertEquals(security.getString(gmail.google.mail.app.R.string.terminate_sessions),
                    ((Button) row.findViewById(gmail.google.mail.app.R.id.change_phone_button)).getText().toString());
            assertFalse(row.findViewById(gmail.google.mail.app.R.id.change_phone_button).isEnabled());

            // the phone-confirmed account, signed in on another device too: Settings, Security
            String otherDevice = signInOnService(service, "phone@my.com");
            String thisDevice = AccountManager.get(RuntimeEnvironment.getApplication())
                    .peekAuthToken(new Account("phone@my.com", Authenticator.ACCOUNT_TYPE), "ru.pelraro");
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findPreference("security").performClick(settings.getPreferenceScreen());
            SecuritySettingsActivity phoneSecurity = SignedIn.started(settings);
            accounts = (ListView) phoneSecurity.findViewById(gmail.google.mail.app.R.id.accounts_list);
            row = row(accounts, "phone@my.com");
            Button signOutOthers = (Button) row.findViewById(gmail.google.mail.app.R.id.change_phone_button);
            assertTrue(signOutOthers.isEnabled());
            signOutOthers.performClick();
            SignedIn.waitFor(() -> phoneSecurity.getSupportFragmentManager().findFragmentByTag("TERMINATE_SESSIONS_TAG") != null);
            ((AlertDialog) ((DialogFragment) phoneSecurity.getSupportFragmentManager().findFragmentByTag("TERMINATE_SESSIONS_TAG")).getDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SignedIn.waitFor(() -> !live(service, otherDevice));
            String ended = phoneSecurity.getString(gmail.google.mail.app.R.string.terminate_sessions_success);
            SignedIn.waitFor(() -> ended.equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(live(service, thisDevice));
            // this device drops its session and password too and signs in again: the sign-in screen for the account, which the app keeps
            LoginActivity signIn = SignedIn.started(phoneSecurity);
            assertNotNull(SignedIn.findText(signIn.getLoginFragment2().getView(), "phone@my.com"));
            assertNotNull(SignedIn.dataManager().getAccount("phone@my.com"));
        } finally {
            service.stop();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppLauncher.HostAccountManager.class) // the launcher's screen, for the registration route
    public void phoneNumberIsChangedWithCodesToTheOldAndTheNewPhone() throws Exception {
        MailService service = AppLauncher.startMailService("");
        try {
            SignedIn.registerByPhone("phone", "+79161234567");
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findPreference("change_phone_number").performClick(settings.getPreferenceScreen());
            // the lone phone account is chosen at once
            AccountPhoneSettingsActivity screen = SignedIn.started(SignedIn.started(settings));
            assertEquals("phone@my.com", ((TextView) screen.findViewById(gmail.google.mail.app.R.id.account_email)).getText().toString());
            screen.findViewById(gmail.google.mail.app.R.id.change_phone_button).performClick();
            // the code to the old phone
            String code = printed("(check_phone, +79161234567): ");
            SignedIn.waitFor(() -> shown(screen) instanceof ConfirmPhoneFragment);
            ((EditText) shown(screen).getView().findViewById(gmail.google.mail.app.R.id.code_text)).setText(code);
            // the number it has already: a toast, and nothing is sent
            SignedIn.waitFor(() -> shown(screen) instanceof ChangePhoneFragment);
            ((EditText) shown(screen).getView().findViewById(gmail.google.mail.app.R.id.phone)).setText("+7 916 123-45-67");
            shown(screen).getView().findViewById(gmail.google.mail.app.R.id.change_phone_button).performClick();
            assertEquals(screen.getString(gmail.google.mail.app.R.string.change_phone_phone_same), ShadowToast.getTextOfLatestToast());
            // a new number, then Back from its code step and another one: the permission of the old phone's code holds
            ((EditText) shown(screen).getView().findViewById(gmail.google.mail.app.R.id.phone)).setText("+7 916 765-43-21");
            shown(screen).getView().findViewById(gmail.google.mail.app.R.id.change_phone_button).performClick();
            printed("(change_phone, 79167654321): ");
            SignedIn.waitFor(() -> shown(screen) instanceof NewPhoneConfirmFragment);
            screen.onBackPressed();
            SignedIn.waitFor(() -> shown(screen) instanceof ChangePhoneFragment);
            ((EditText) shown(screen).getView().findViewById(gmail.google.mail.app.R.id.phone)).setText("+7 916 111-22-33");
            shown(screen).getView().findViewById(gmail.google.mail.app.R.id.change_phone_button).performClick();
            String newCode = printed("(change_phone, 79161112233): ");
            assertFalse(mPrinted.toString("UTF-8").contains("(change_phone, 79161234567)"));
            SignedIn.waitFor(() -> shown(screen) instanceof NewPhoneConfirmFragment);
            EditText codeText = (EditText) shown(screen).getView().findViewById(gmail.google.mail.app.R.id.code_text);
            codeText.setText(newCode.startsWith("0") ? "111111" : "000000");
            String refused = screen.getString(gmail.google.mail.app.R.string.phone_code_invalid);
            SignedIn.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(screen.isFinishing());
            assertEquals("+79161234567", service.account("phone@my.com").phone);
            codeText.setText(newCode);
            SignedIn.waitFor(() -> screen.isFinishing());
            assertEquals("79161112233", service.account("phone@my.com").phone);

            settings.findPreference("change_phone_number").performClick(settings.getPreferenceScreen());
            AccountPhoneSettingsActivity again = SignedIn.started(SignedIn.started(settings));
            assertEquals(PhoneEditor.maskLastDigits("79161112233", 4, '*'),
                    ((TextView) again.findViewById(gmail.google.mail.app.R.id.phone)).getText().toString());
        } finally {
            service.stop();
        }
    }

    /** The row of the account in the Security screen's list. */
    private static View row(ListView accounts, String login) {
        for (int i = 0; i < accounts.getAdapter().getCount(); i++) {
            View row = accounts.getAdapter().getView(i, null, accounts);
            if (login.equals(((TextView) row.findViewById(gmail.google.mail.app.R.id.account_email)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(login + " not listed");
    }

    /** The step of the phone settings on screen. */
    private static Fragment shown(AccountPhoneSettingsActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(gmail.google.mail.app.R.id.container);
    }

    /** The rest of the line that the service printed last after the text. */
    private String printed(String text) throws Exception {
        SignedIn.waitFor(() -> mPrinted.toString("UTF-8").contains(text));
        String after = mPrinted.toString("UTF-8").substring(mPrinted.toString("UTF-8").lastIndexOf(text) + text.length());
        return after.substring(0, after.indexOf('\n')).trim();
    }

    @Test
    public void accountsAreSwitchedMovedToImapAndSignedOut() throws Exception {
        MailService service = AppLauncher.startMailService("first@pelraro.ru:secret1,second@pelraro.ru:secret2");
        try {
            final CommonDataManager dataManager = SignedIn.dataManager();
            SignedIn.signInOnService("first@pelraro.ru", "secret1");
            SignedIn.signInOnService("second@pelraro.ru", "secret2");
            assertEquals(2, dataManager.getAccounts().size());
            final AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
            final Account account = new Account("first@pelraro.ru", Authenticator.ACCOUNT_TYPE);
            String firstSession = manager.peekAuthToken(account, "ru.pelraro");
            String secondSession = manager.peekAuthToken(new Account("second@pelraro.ru", Authenticator.ACCOUNT_TYPE), "ru.pelraro");
            assertTrue(live(service, firstSession) && live(service, secondSession));

            // the accounts list
            ActivityController<SlideStackActivity> controller = Robolectric.buildActivity(SlideStackActivity.class).setup();
            SlideStackActivity screen = controller.get();
            SignedIn.waitFor(() -> SignedIn.findText(screen.getWindow().getDecorView(), "first@pelraro.ru") != null);
            tap(screen, "first@pelraro.ru");
            SignedIn.waitFor(() -> "first@pelraro.ru".equals(dataManager.getMailboxContext().getProfile().getLogin()));

            Intent transport = new Intent("ru.pelraro.mailapp.ACTION_SET_TRANSPORT")
                    .putExtra("account", "first@pelraro.ru").putExtra("transport", "IMAP");
            Robolectric.buildService(RemoteCommandService.class, transport).create().startCommand(0, 1);
            SignedIn.waitFor(() -> "IMAP".equals(manager.getUserData(account, "transport_type")));
            assertEquals(MailboxProfile.TransportType.IMAP, dataManager.getAccount("first@pelraro.ru").getTransportType());
            assertEquals(MailboxProfile.TransportType.IMAP, dataManager.getAccountFromDB("first@pelraro.ru").getTransportType());
            assertTrue(dataManager.getMailboxContext().getTransport() instanceof ImapTransport);
            // Settings, Connection type: back to HTTP and to IMAP again, each shown on the screen and used
            for (MailboxProfile.TransportType type : new MailboxProfile.TransportType[] {MailboxProfile.TransportType.HTTP, MailboxProfile.TransportType.IMAP}) {
                ListPreference row = connectionType();
                row.getOnPreferenceChangeListener().onPreferenceChange(row, type.name());
                SignedIn.waitFor(() -> type == dataManager.getMailboxContext().getProfile().getTransportType());
                assertEquals(type.name(), connectionType().getValue());
                assertEquals(type == MailboxProfile.TransportType.IMAP, dataManager.getMailboxContext().getTransport() instanceof ImapTransport);
            }

            // the sign-out dialog: the session ends on the service
            signOut(screen);
            SignedIn.waitFor(() -> !live(service, firstSession));
            assertEquals("second@pelraro.ru", dataManager.getMailboxContext().getProfile().getLogin());
            assertEquals(1, dataManager.getAccounts().size());
            SignedIn.waitFor(() -> manager.getAccountsByType(Authenticator.ACCOUNT_TYPE).length == 1);
            assertNull(shadowOf(screen).getNextStartedActivity());

            // the last one, on the screen too: it ends on the splash
            signOut(screen);
            SignedIn.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
            assertEquals(SplashScreenActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(dataManager.getAccounts().isEmpty());
            // its session ends on the service too (and no sign-out work of this test outlives it)
            SignedIn.waitFor(() -> !live(service, secondSession));

            // signed in again: the app's requests, suspended since the last sign-out, go on and the Inbox list shows
            Mailbox.Message mail = new Mailbox.Message();
            mail.from = "Ann <ann@pelraro.ru>";
            mail.subject = "Welcome back";
            mail.thread = mail.id;
            Mail.mailbox(service.account("second@pelraro.ru")).messages.put(mail.id, mail);
            SignedIn.signInOnService("second@pelraro.ru", "secret2");
            SlideStackActivity again = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
            SignedIn.waitFor(() -> SignedIn.findText(again.getWindow().getDecorView(), "Welcome back") != null);
        } finally {
            service.stop();
        }
    }

    /** The first account's Connection type row of the settings screen. */
    private static ListPreference connectionType() {
        return (ListPreference) Robolectric.buildActivity(TransportPreferenceActivity.class).setup().get().findPreference("first@pelraro.ru");
    }

    /** Taps Sign out in the folders list and OK in the dialog it opens. */
    private static void signOut(SlideStackActivity screen) throws Exception {
        tap(screen, screen.getString(gmail.google.mail.app.R.string.contactlistmenu_quit));
        SignedIn.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("ExitDialog") != null);
        ((AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ExitDialog")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the row of a list on the screen that shows the text. */
    private static void tap(SlideStackActivity screen, String text) {
        assertTrue(text, tap(screen.getWindow().getDecorView(), text));
    }

    private static boolean tap(View view, String text) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (view instanceof AdapterView && SignedIn.findText(child, text) != null) {
                AdapterView<?> list = (AdapterView<?>) view;
                int position = list.getFirstVisiblePosition() + i;
                return list.performItemClick(child, position, list.getItemIdAtPosition(position));
            } else if (tap(child, text)) {
                return true;
            }
        }
        return false;
    }

    /** A session of the account at the service, as another device's sign-in opens it. */
    private static String signInOnService(MailService service, String login) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + service.host() + "/cgi-bin/auth?Login=" + login
                + "&Password=" + service.account(login).password).openConnection();
        String cookie = connection.getHeaderField("Set-Cookie");
        return cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
    }

    /** Whether the service still takes the session. */
    private static boolean live(MailService service, String session) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + service.host() + "/api/v1/user/short").openConnection();
        connection.setRequestProperty("Cookie", "Mpop=" + session);
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"status\":200");
    }
}
