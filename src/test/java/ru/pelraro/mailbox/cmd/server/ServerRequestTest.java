package ru.pelraro.mailbox.cmd.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

/**
 * Server commands as the app runs them, against a local HTTP server that the host preferences
 * point at: the request they build (host, path, parameters under their several annotation
 * spellings, session, signature) and how the legacy and Tornado answers become statuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerRequestTest {

    private HttpServer mServer;
    private final List<String> mRequests = new ArrayList<String>();
    private volatile String mReply;
    private final LinkedList<String> mQueued = new LinkedList<String>();
    private MailboxContext mMailbox;

    @Before
    public void setUp() throws IOException {
        // an application started by an earlier test in this sandbox leaves its default executor
        CompositeCommand.setDefaultExecutor(null);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " | "
                        + exchange.getRequestHeaders().getFirst("Cookie") + " | " + read(exchange.getRequestBody()));
                String reply = mQueued.isEmpty() ? mReply : mQueued.poll();
                byte[] body = reply.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
        String host = "127.0.0.1:" + mServer.getAddress().getPort();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ru.pelraro.preference_scheme_mail_api", "http")
                .putString("ru.pelraro.preference_host_mail_api", host)
                .putString("ru.pelraro.preference_scheme_new_mail_api", "http")
                .putString("ru.pelraro.preference_host_new_mail_api", host)
                .commit();
        mMailbox = new BaseMailboxContext(new MailboxProfile("user@pelraro.ru"));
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

    private FolderLoginCommand folderLogin() {
        FolderLoginCommand command = new FolderLoginCommand(RuntimeEnvironment.getApplication(),
                new FolderLoginCommand.Params(mMailbox, new FolderLogin(7L, "p&w")));
        command.setAuthToken("session1");
        return command;
    }

    @Test
    public void legacyRequestCarriesPathParamsSessionAndSignature() throws Exception {
        mReply = "[\"AjaxResponse\",\"OK\",{}]";
        FolderLoginCommand command = folderLogin();

        Object status = command.execute();

        assertTrue(status instanceof CommandStatus.OK);
        assertEquals("p&w", mMailbox.getFolderLogin(7L).getPassword());
        String request = mRequests.get(0);
        assertTrue(request, request.startsWith("GET /cgi-bin/folderlogin?"));
        Uri uri = Uri.parse("http://h" + request.substring(4, request.indexOf(" | ")));
        // @Param(method = ..., name = ...) and the getters of the params
        assertEquals("1", uri.getQueryParameter("ajax_call"));
        assertEquals("7", uri.getQueryParameter("folder"));
        assertEquals("p%26w", uri.getQueryParameter("password"));
        assertEquals("android", uri.getQueryParameter("mp"));
        assertEquals(32, uri.getQueryParameter("md5_signature").length());
        assertTrue(request, request.contains("| Mpop=session1 |"));
    }

    @Test
    public void legacyStatusWordsBecomeStatuses() {
        mReply = "[\"AjaxResponse\",\"NoAuth\",{}]";
        assertTrue(folderLogin().execute() instanceof CommandStatus.NO_AUTH);

        mReply = "[\"AjaxResponse\",\"SwitchToImap\",{}]";
        AvatarChangeResult group = AvatarChangeResult.createRequest(RuntimeEnvironment.getApplication(), mMailbox, folderLogin());
        group.execute();
        assertTrue(group.getAuthorizationStatus() instanceof MailCommandStatus.SWITCH_TO_IMAP);

        mReply = "[\"AjaxResponse\",\"Error\",{}]";
        FolderLoginCommand failed = folderLogin();
        assertTrue(failed.execute() instanceof CommandStatus.ERROR);
        assertFalse(mMailbox.wasFolderLogin());
    }

    @Test
    public void tornadoPostSendsFormAndReadsErrors() {
        mReply = "{\"status\":400,\"folder\":{\"error\":\"not_exists\"}}";
        DeleteFolder command = new DeleteFolder(RuntimeEnvironment.getApplication(), new DeleteFolder.Params(mMailbox, 42L));
        command.setAuthToken("session2");

        CommandStatus<?> status = command.execute();

        assertTrue(status instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST);
        assertEquals(Long.valueOf(42L), status.getData());
        String request = mRequests.get(0);
        assertTrue(request, request.startsWith("POST /api/v1/folders/remove?email=user%40pelraro.ru&"));
        assertTrue(request, request.endsWith("| Mpop=session2 | id=42"));

        mReply = "{\"status\":200,\"body\":{}}";
        assertTrue(new DeleteFolder(RuntimeEnvironment.getApplication(), new DeleteFolder.Params(mMailbox, 42L)) {
            {
                setAuthToken("session2");
            }
        }.execute() instanceof CommandStatus.OK);
    }

    @Test
    public void moveToTrashAddsRemoveAndConfirmAfterIds() {
        assertEquals("[id=a, id=b, remove=1, confirm=on]",
                HttpMethod.parsePostParams(new MoveMessage.Params(mMailbox, -1L, "a", "b")).toString());
        assertEquals("[id=a]", HttpMethod.parsePostParams(new MoveMessage.Params(mMailbox, 950L, "a")).toString());
        assertEquals("[ajaxmode=1, ajax_call=1, noredir=1, folder=950]",
                HttpMethod.parseGetParams(new MoveMessage.Params(mMailbox, 950L, "a")).toString());
    }

    @Test
    public void accountWithoutSessionGetsBadSession() {
        mReply = "[\"AjaxResponse\",\"OK\",{}]";
        FolderLoginCommand command = new FolderLoginCommand(RuntimeEnvironment.getApplication(),
                new FolderLoginCommand.Params(new BaseMailboxContext(new MailboxProfile("nobody@pelraro.ru")), new FolderLogin(1L, "x")));

        assertTrue(command.execute() instanceof CommandStatus.BAD_SESSION);
        assertTrue(mRequests.isEmpty());
    }

    @Test
    public void groupReauthorizesRefusedSessionOnce() {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account("user@pelraro.ru", "gmail.google.mail.app");
        AccountManager.get(app).addAccountExplicitly(account, "secret", null);
        AccountManager.get(app).setAuthToken(account, "ru.pelraro.mpop.token", "fresh");
        mQueued.add("[\"AjaxResponse\",\"NoAuth\",{}]");
        mReply = "[\"AjaxResponse\",\"OK\",{}]";
        AvatarChangeResult group = AvatarChangeResult.createRequest(app, mMailbox, folderLogin());

        group.execute();

        assertEquals(2, mRequests.size());
        assertTrue(mRequests.get(0), mRequests.get(0).contains("Mpop=session1"));
        assertTrue(mRequests.get(1), mRequests.get(1).contains("Mpop=fresh"));
        assertTrue(group.getResult() instanceof CommandStatus.OK);

        mQueued.add("[\"AjaxResponse\",\"NoAuth\",{}]");
        mQueued.add("[\"AjaxResponse\",\"NoAuth\",{}]");
        AvatarChangeResult refused = AvatarChangeResult.createRequest(app, mMailbox, folderLogin());
        refused.execute();

        assertEquals(4, mRequests.size());
        assertTrue(refused.getResult() instanceof CommandStatus.NO_AUTH);
        assertTrue(refused.getAuthorizationStatus() instanceof CommandStatus.NO_AUTH);
    }

    private <C extends NetworkCommand<?, ?>> CommandStatus<?> run(C command, String reply) {
        mReply = reply;
        command.setAuthToken("session3");
        return command.execute();
    }

    @Test
    public void phoneCheckAndChangeSendTheirTokensAndCodes() {
        Application app = RuntimeEnvironment.getApplication();
        CommandStatus<?> check = run(new CheckPhoneCommand(app, new DeleteAccountCommand.Params(mMailbox)),
                "{\"status\":200,\"body\":{\"reg_token\":\"rt1\",\"code_length\":4,\"wait_seconds\":60}}");
        DeleteAccountCommand.DeleteAccountResult sent = (DeleteAccountCommand.DeleteAccountResult) check.getData();
        assertEquals("rt1 4 60", sent.getValue() + " " + sent.getFirst() + " " + sent.getSecond());

        run(new CheckPhoneConfirmCommand(app, new DeleteAccountConfirmCommand.Params(mMailbox, "rt1", "1234")),
                "{\"status\":200,\"body\":{\"token\":\"old\"}}");
        assertTrue(mRequests.get(1), mRequests.get(1).endsWith("reg_token=rt1&code=1234"));
        run(new ChangePhoneCommand(app, new ChangePhoneCommand.Params(mMailbox, "old", "79001112233")),
                "{\"status\":200,\"body\":{\"reg_token\":\"rt2\"}}");
        assertTrue(mRequests.get(2), mRequests.get(2).endsWith("token=old&phone=79001112233"));
        CommandStatus<?> changed = run(new ChangePhoneConfirmCommand(app, new DeleteAccountConfirmCommand.Params(mMailbox, "rt2", "5678")),
                "{\"status\":200,\"body\":{\"phone\":\"79001112233\"}}");
        assertEquals("79001112233", ((ChangePhoneConfirmCommand.ChangePhoneConfirmResult) changed.getData()).getPhone());

        // a session the server no longer accepts signs in again
        assertTrue(run(new DeleteAccountCommand(app, new DeleteAccountCommand.Params(mMailbox)),
                "{\"status\":403,\"body\":{\"error\":\"not_authorized\"},\"error\":\"not_authorized\"}") instanceof CommandStatus.NO_AUTH);
    }
}
