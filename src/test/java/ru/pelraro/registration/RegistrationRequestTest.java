package ru.pelraro.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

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
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.registration.request.RegistrationByPhoneCmd;
import ru.pelraro.registration.ui.AbstractRegistrationFragment;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.CountryCode;
import ru.pelraro.registration.ui.ErrorStatus;
import ru.pelraro.registration.ui.ErrorValue;

/**
 * The registration requests against a local registration service: what the form sends, how a
 * taken address with its alternatives and a refusal with field errors come back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegistrationRequestTest {

    private HttpServer mServer;
    private final List<String> mRequests = new ArrayList<String>();
    private volatile String mReply;

    @Before
    public void setUp() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                        + URLDecoder.decode(read(exchange.getRequestBody()), "UTF-8"));
                byte[] body = mReply.getBytes("UTF-8");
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

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static AccountData form(String password) {
        return new AccountData("Ivan", "Petrov", new GregorianCalendar(1990, 4, 17), AccountData.Sex.MAN,
                "ivan", "pelraro.ru", password);
    }

    @Test
    public void takenAddressComesWithAlternatives() {
        mReply = "{\"status\":\"ok\",\"body\":{\"exists\":true,\"login\":\"ivan\",\"domain\":\"pelraro.ru\","
                + "\"alternatives\":[\"ivan1@pelraro.ru\",\"ivan.petrov@pelraro.ru\"]}}";

        CommandStatus<?> status = new CheckEmailCmd<CheckEmailCmd.Params>(RuntimeEnvironment.getApplication(),
                new CheckEmailCmd.Params(form(null))).execute();

        assertTrue(status instanceof CommandStatus.OK);
        GetAltEmailByNameCmd.Result result = (GetAltEmailByNameCmd.Result) status.getData();
        assertTrue(result.isEmailExist());
        assertEquals("ivan", result.getEmail());
        assertEquals("[ivan1@pelraro.ru, ivan.petrov@pelraro.ru]", result.getAlternatives().toString());
        String request = mRequests.get(0);
        assertTrue(request, request.startsWith("POST /api/v1/user/signup/exists "));
        for (String field : new String[]{"name.first=Ivan", "name.last=Petrov", "login=ivan", "domain=pelraro.ru",
                "birthday=1990-05-17", "sex=male"}) {
            assertTrue(request, request.contains(field));
        }
    }

    @Test
    public void refusalListsTheFieldErrors() {
        mReply = "{\"status\":\"fail\",\"body\":[{\"key\":\"login\",\"error\":\"exists\"},"
                + "{\"key\":\"password\",\"error\":\"weak\"},{\"key\":\"auth_token\",\"error\":\"new_kind\"}]}";

        CommandStatus<?> status = new RegistrationByPhoneCmd(RuntimeEnvironment.getApplication(), form("123"), "phone-token").execute();

        assertTrue(status instanceof CommandStatus.BAD_REQUEST);
        @SuppressWarnings("unchecked")
        List<ErrorValue> errors = (List<ErrorValue>) status.getData();
        assertEquals(3, errors.size());
        assertEquals("login", errors.get(0).getKey());
        assertEquals(ErrorStatus.EXISTS, errors.get(0).getErr());
        assertEquals(ErrorStatus.WEAK, errors.get(1).getErr());
        assertEquals(ErrorStatus.UNKNOWN, errors.get(2).getErr());
        // Field errors go back to the form; others stay on the confirmation screen.
        assertTrue(AbstractRegistrationFragment.canProcessError(errors.get(0)));
        assertTrue(!AbstractRegistrationFragment.canProcessError(errors.get(2)));
        assertTrue(mRequests.get(0), mRequests.get(0).contains("reg_token=phone-token"));
    }

    @Test
    public void phoneNumbersAndAddressesOfTheForm() {
        assertEquals(CountryCode.UA, CountryCode.getCountryCode("380501234567"));
        assertEquals(CountryCode.RU, CountryCode.getCountryCode("79161234567"));
        assertEquals(CountryCode.DEFAULT, CountryCode.getCountryCode("999123"));
    }
}
