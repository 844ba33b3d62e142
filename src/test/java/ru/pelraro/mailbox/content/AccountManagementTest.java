package ru.pelraro.mailbox.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailapp.DeleteAccountActivity;
import ru.pelraro.mailapp.service.RemoteCommandService;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * J4: two signed-in accounts; the first is chosen in the accounts list, moved to IMAP by the
 * remote command service, then signed out (its session ends on the server, the other account
 * becomes current), and signing out the last one tells the screen to go to the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagementTest {

    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private HttpServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mRequests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        mServer.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ru.pelraro.preference_scheme_mail_api", "http")
                .putString("ru.pelraro.preference_host_mail_api", "127.0.0.1:" + mServer.getAddress().getPort())
                .commit();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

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
    public void accountsAreSwitchedMovedToImapAndSignedOut() throws Exception {
        final CommonDataManager dataManager = SignedIn.dataManager();
        final MailboxProfile first = SignedIn.signIn("first@pelraro.ru", "secret1");
        SignedIn.signIn("second@pelraro.ru", "secret2");
        assertEquals(2, dataManager.getAccounts().size());

        // the accounts list (SwitchAccountEvent)
        dataManager.setAccountOrThrow(first);
        assertEquals("first@pelraro.ru", dataManager.getMailboxContext().getProfile().getLogin());

        Intent transport = new Intent("ru.pelraro.mailapp.ACTION_SET_TRANSPORT")
                .putExtra("account", "first@pelraro.ru").putExtra("transport", "IMAP");
        Robolectric.buildService(RemoteCommandService.class, transport).create().startCommand(0, 1);
        final Account account = new Account("first@pelraro.ru", Authenticator.ACCOUNT_TYPE);
        final AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        SignedIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "IMAP".equals(manager.getUserData(account, "transport_type"));
            }
        });
        assertEquals(MailboxProfile.TransportType.IMAP, dataManager.getAccount("first@pelraro.ru").getTransportType());
        assertEquals(MailboxProfile.TransportType.IMAP, dataManager.getAccountFromDB("first@pelraro.ru").getTransportType());
        assertTrue(dataManager.getMailboxContext().getTransport() instanceof ru.pelraro.mailbox.cmd.imap.ImapTransport);

        // the sign-out dialog
        final AtomicReference<MailboxProfile> last = new AtomicReference<>();
        DataManager.LogoutLastAccountListener screen = new DataManager.LogoutLastAccountListener() {
            public void onLogout(MailboxProfile profile) {
                last.set(profile);
            }
        };
        dataManager.requestLogout(screen);
        // the session ends on the server
        SignedIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mRequests.contains("/cgi-bin/logout Mpop=session-first@pelraro.ru");
            }
        });
        assertEquals("second@pelraro.ru", dataManager.getMailboxContext().getProfile().getLogin());
        assertEquals(1, dataManager.getAccounts().size());
        SignedIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getAccountsByType(Authenticator.ACCOUNT_TYPE).length == 1;
            }
        });
        assertNull(last.get());

        dataManager.requestLogout(screen);
        assertEquals("second@pelraro.ru", last.get().getLogin());
        assertTrue(dataManager.getAccounts().isEmpty());
        // its session ends on the server too (and no sign-out work of this test outlives it)
        SignedIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mRequests.contains("/cgi-bin/logout Mpop=session-second@pelraro.ru");
            }
        });
    }
}
