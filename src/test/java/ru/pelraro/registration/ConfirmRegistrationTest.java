package ru.pelraro.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gmail.google.mail.app.R;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.auth.Message;
import ru.pelraro.mailapp.ConfirmationMailRuActivity;
import ru.pelraro.mailapp.MailRuLoginActivity;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.RegistrationMailRuFragment;

/**
 * A registration confirmed by phone, through the confirmation screen the form opens: the code is
 * sent to the phone, the code confirms it, the mailbox is registered with it and added as an
 * account.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmRegistrationTest {

    private HttpServer mServer;
    private final List<String> mRequests = new ArrayList<String>();
    private final LinkedList<String> mReplies = new LinkedList<String>();

    @Before
    public void setUp() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                for (int b = in.read(); b >= 0; b = in.read()) {
                    bytes.write(b);
                }
                mRequests.add(exchange.getRequestURI().getPath() + " " + URLDecoder.decode(bytes.toString("UTF-8"), "UTF-8"));
                byte[] body = mReplies.poll().getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ru.pelraro.preference_scheme_registration", "http")
                .putString("ru.pelraro.preference_host_registration", "127.0.0.1:" + mServer.getAddress().getPort())
                .commit();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void phoneConfirmedRegistrationAddsTheMailbox() throws Exception {
        AccountData data = new AccountData("Ivan", "Petrov", new GregorianCalendar(1990, 4, 17), AccountData.Sex.MAN,
                "ivan", "pelraro.ru", "secret1");
        Intent intent = new Intent().putExtra("confirmation_action", "confirmation_code_action").putExtra("account_data", data);
        final ConfirmationMailRuActivity activity = Robolectric.buildActivity(ConfirmationMailRuActivity.class, intent).setup().get();
        final EditText code = (EditText) activity.findViewById(R.id.code);
        mReplies.add("{\"status\":\"ok\",\"body\":{\"reg_token\":\"rt\"}}");
        mReplies.add("{\"status\":\"ok\",\"body\":{\"phone_token\":\"pt\"}}");
        mReplies.add("{\"status\":\"ok\",\"body\":{\"email\":\"ivan@pelraro.ru\",\"password\":\"secret1\"}}");

        ((EditText) activity.findViewById(R.id.phone)).setText("+7 916 123-45-67");
        activity.findViewById(R.id.send_code).performClick();
        SignedIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return code.isEnabled();
            }
        });
        code.setText("1234");
        activity.findViewById(R.id.confirm).performClick();
        SignedIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });

        assertTrue(mRequests.get(0), mRequests.get(0).startsWith("/api/v1/user/signup/phone phone=+79161234567"));
        assertTrue(mRequests.get(1), mRequests.get(1).contains("reg_token=rt") && mRequests.get(1).contains("code=1234"));
        assertTrue(mRequests.get(2), mRequests.get(2).startsWith("/api/v1/user/signup ") && mRequests.get(2).contains("reg_token=pt"));
        assertTrue(activity.isFinishing());
        Account account = new Account("ivan@pelraro.ru", Authenticator.ACCOUNT_TYPE);
        assertEquals("secret1", AccountManager.get(activity).getPassword(account));
        assertEquals("DEFAULT", AccountManager.get(activity).getUserData(account, "type"));
    }

    @Test
    public void questionConfirmedRegistrationKeepsTheServicesPassword() throws Exception {
        AccountData data = new AccountData("Ivan", "Petrov", new GregorianCalendar(1990, 4, 17), AccountData.Sex.MAN,
                "ivan", "pelraro.ru", "typed1");
        Intent intent = new Intent().putExtra("confirmation_action", "confirmation_question_action").putExtra("account_data", data);
        mReplies.add("no captcha");
        mReplies.add("{\"status\":\"ok\",\"body\":{\"email\":\"ivan@pelraro.ru\",\"password\":\"given1\"}}");
        final ConfirmationMailRuActivity activity = Robolectric.buildActivity(ConfirmationMailRuActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> mRequests.size() == 1);
        ((EditText) activity.findViewById(R.id.answer)).setText("Moscow");
        ((EditText) activity.findViewById(R.id.captcha)).setText("abc");
        activity.findViewById(R.id.confirm).performClick();
        SignedIn.waitFor(() -> activity.isFinishing());

        assertEquals("given1", AccountManager.get(activity).getPassword(new Account("ivan@pelraro.ru", Authenticator.ACCOUNT_TYPE)));
    }

    @Test
    public void newUserReachesTheRegistrationFormFromTheSignInScreen() {
        MailRuLoginActivity login = Robolectric.buildActivity(MailRuLoginActivity.class, new Intent("ru.pelraro.auth.LOGIN")).setup().get();
        login.onMessageHandle(new Message(Message.Id.START_LOGIN_SCREEN, null, EmailServiceResources.MailServiceResources.MYCOM));
        login.getSupportFragmentManager().executePendingTransactions();
        ViewGroup form = (ViewGroup) login.getLoginFragment2().getView();

        form.getChildAt(form.getChildCount() - 1).performClick();
        login.getSupportFragmentManager().executePendingTransactions();

        assertTrue(String.valueOf(login.getLoginFragment2()), login.getLoginFragment2() instanceof RegistrationMailRuFragment);
    }
}
