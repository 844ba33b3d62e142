package ru.pelraro.mailbox.content;

import static org.junit.Assert.assertEquals;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import gmail.google.mail.app.launch.AppLauncher;
import mailservice.MailService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.SecuritySettingsActivity;
import ru.pelraro.fragments.settings.TransportPreferenceActivity;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailapp.DeleteAccountActivity;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailapp.service.RemoteCommandService;
import ru.pelraro.mailbox.cmd.imap.ImapTransport;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.SlideStackActivity;

/**
 * J4 against the mail service stand-in: two signed-in accounts; the first is chosen in the main
 * screen's accounts list, moved to IMAP by the remote command service, then signed out in the
 * sign-out dialog (its session ends on the service, the other account becomes current), and
 * signing out the last one there sends the screen to the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagementTest {

    @Test
    public void onlyAccountsSignedInByPhoneAreOfferedForDeletion() throws Exception {
        SignedIn.signIn("plain@pelraro.ru", "secret");
        Intent delete = new Intent(RuntimeEnvironment.getApplication(), ChooseAccountActivity.class)
                .putExtra("extra_action", "DELETE_ACCOUNT").putExtra("extra_visibility_controller", "SMS");
        ChooseAccountActivity chooser = Robolectric.buildActivity(ChooseAccountActivity.class, delete).setup().get();
        // the lone account is not one of the phone: the list stays, with the hint
        assertNull(shadowOf(chooser).getNextStartedActivity());

        SignedIn.signIn("phone@my.com", "token", Authenticator.Type.SMS);
        chooser = Robolectric.buildActivity(ChooseAccountActivity.class, delete).setup().get();
        chooser.onItemClick(null, null, 0, 0);
        assertNull(shadowOf(chooser).getNextStartedActivity());
        chooser.onItemClick(null, null, 1, 0);
        Intent started = shadowOf(chooser).getNextStartedActivity();
        assertEquals(DeleteAccountActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("phone@my.com", started.getStringExtra("account_login"));
    }

    @Test
    public void securityScreenShowsTheAccountsNameAndItsSignOutOnOtherDevices() throws Exception {
        MailService service = AppLauncher.startMailService("ann@pelraro.ru:secret");
        try {
            SignedIn.signInOnService("ann@pelraro.ru", "secret");
            Account account = new Account("ann@pelraro.ru", Authenticator.ACCOUNT_TYPE);
            SignedIn.waitFor(() -> "ann".equals(AccountManager.get(RuntimeEnvironment.getApplication()).getUserData(account, "account_key_first_name")));
            SecuritySettingsActivity security = Robolectric.buildActivity(SecuritySettingsActivity.class).setup().get();
            ListView accounts = (ListView) security.findViewById(gmail.google.mail.app.R.id.accounts_list);
            View row = accounts.getAdapter().getView(0, null, accounts);
            assertEquals("ann", ((TextView) row.findViewById(gmail.google.mail.app.R.id.account_name)).getText().toString());
            assertEquals(security.getString(gmail.google.mail.app.R.string.terminate_sessions),
                    ((Button) row.findViewById(gmail.google.mail.app.R.id.change_phone_button)).getText().toString());
        } finally {
            service.stop();
        }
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

    /** Whether the service still takes the session. */
    private static boolean live(MailService service, String session) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + service.host() + "/api/v1/user/short").openConnection();
        connection.setRequestProperty("Cookie", "Mpop=" + session);
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"status\":200");
    }
}
