package gmail.google.mail.app.launch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import mailservice.MailService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * Starts the app as its host does (not a unit test: surefire's patterns don't match this class):
 * the manifest's launcher activity, then each activity it hands on to, and writes a PNG of the
 * window on screen at the end.
 *
 * Before the app starts, the mail service stand-in (stubs/server) runs and every host of the app
 * points at it; -Dmail.accounts=login:password,... gives it accounts. -Dimap.accounts=login:password,...
 * runs GreenMail (IMAPS and SMTPS) with those users, where the app's IMAP and SMTP connections go.
 *
 *   mvn -q test-compile exec:exec@launch      (-Dscreenshot=path/to.png to choose the file)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's TLS asks for ciphers Conscrypt lacks
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppLauncher.HostAccountManager.class, application = MailApplication.class) // the manifest's app, not the tests'
public class AppLauncher {

    /** The keys of the app's hosts (ru.pelraro.preference_host_<key>): all are the stand-in's. */
    static final String[] HOST_KEYS = {"registration", "mail_api", "new_mail_api", "push", "avatar", "attach", "attach_preview",
            "cloud_referer", "config_content", "adman", "logdebugmode", "google_apis", "google_accounts", "outlook_apis", "ping"};

    /**
     * The host's account service, as far as the app needs it to add an account and get its
     * token: it binds the authenticator service that the manifest declares, asks it to add an
     * account (or for a token that the account has not got), and starts the screen it answers
     * with; the future ends with what the authenticator or that screen hands back.
     */
    @Implements(AccountManager.class)
    public static class HostAccountManager extends ShadowAccountManager {
        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType, final String[] requiredFeatures,
                                                          final Bundle options, final Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            return ask(activity, callback, handler, (authenticator, response) -> authenticator.addAccount(response, accountType, authTokenType,
                    requiredFeatures, options == null ? new Bundle() : options));
        }

        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> getAuthToken(final Account account, final String authTokenType, final Bundle options,
                                                            final Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            if (peekAuthToken(account, authTokenType) != null) {
                return super.getAuthToken(account, authTokenType, options, activity, callback, handler);
            }
            return ask(activity, callback, handler, (authenticator, response) -> authenticator.getAuthToken(response, account, authTokenType,
                    options == null ? new Bundle() : options));
        }

        /** Asks the authenticator on the main thread and starts the screen it answers with, if there is an activity to start it. */
        private static AccountManagerFuture<Bundle> ask(final Activity activity, AccountManagerCallback<Bundle> callback, Handler handler,
                                                        final AuthenticatorCall call) {
            final HostFuture future = new HostFuture(callback, handler);
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    call.run(authenticator(), future.response);
                } catch (Exception e) {
                    future.fail(e);
                }
                Intent screen = future.result == null ? null : (Intent) future.result.getParcelable(AccountManager.KEY_INTENT);
                if (screen != null && activity != null) {
                    future.result = null;
                    activity.startActivity(screen);
                }
            });
            return future;
        }

        /** A token the account has not got (a registration gives none): the authenticator signs it in. */
        @Implementation
        @Override
        protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
            String token = super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
            if (token == null) {
                HostFuture future = new HostFuture(null, null);
                try {
                    authenticator().getAuthToken(future.response, account, authTokenType, new Bundle());
                } catch (Exception e) {
                    future.fail(e);
                }
                token = future.result == null ? null : future.result.getString(AccountManager.KEY_AUTHTOKEN);
            }
            return token;
        }

        /**
         * The app's account authenticator, bound as the system binds it: the service that the
         * manifest declares, made on the main thread (a caller on another thread waits for it).
         */
        private static IAccountAuthenticator authenticator() throws Exception {
            FutureTask<IAccountAuthenticator> bound = new FutureTask<>(() -> {
                Application app = RuntimeEnvironment.getApplication();
                Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
                ResolveInfo info = app.getPackageManager().resolveService(bind, 0);
                @SuppressWarnings("unchecked")
                Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(info.serviceInfo.name), bind).create().get();
                shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
                return IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
            });
            if (Looper.myLooper() == Looper.getMainLooper()) {
                bound.run();
            } else {
                new Handler(Looper.getMainLooper()).post(bound);
            }
            return bound.get(10, TimeUnit.SECONDS);
        }
    }

    /** A call of the host to the app's authenticator. */
    interface AuthenticatorCall {
        void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception;
    }

    /** The future of a host account call: done when the authenticator or its screen answers. */
    static class HostFuture implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> mCallback;
        private final Handler mHandler;
        Bundle result;
        private Exception mError;
        final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle bundle) {
                result = bundle;
                done();
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                fail(new AuthenticatorException(code + ": " + message));
            }
        };

        HostFuture(AccountManagerCallback<Bundle> callback, Handler handler) {
            mCallback = callback;
            mHandler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        }

        void fail(Exception e) {
            mError = e;
            done();
        }

        private void done() {
            if (mCallback != null && (mError != null || !result.containsKey(AccountManager.KEY_INTENT))) {
                mHandler.post(() -> mCallback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return result != null || mError != null;
        }

        @Override
        public Bundle getResult() throws AuthenticatorException {
            if (mError != null) {
                throw new AuthenticatorException(mError);
            }
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
            return getResult();
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "launched OK" : "launch FAILED");
        // Robolectric's main thread is not a daemon thread
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Starts the mail service stand-in with the accounts given ("login:password,..."), points
     * every host of the app at it, trusts its certificate (its attachments' host is HTTPS, as the
     * app asks for) and prints its address.
     */
    public static MailService startMailService(String accounts) throws IOException {
        MailService service = new MailService().start();
        HttpsURLConnection.setDefaultSSLSocketFactory(MailService.trustingTls().getSocketFactory());
        // the JDK's TLS sets itself up once per JVM: not under Robolectric's Conscrypt (the first
        // provider in most tests), whose EC parameters refuse the JDK's binary curves and would
        // leave the JDK's TLS broken for every later test
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        try {
            HttpsURLConnection.getDefaultSSLSocketFactory().createSocket().close();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }
        for (String account : accounts.split(",")) {
            if (account.contains(":")) {
                service.addAccount(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1));
            }
        }
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String key : HOST_KEYS) {
            preferences.putString("ru.pelraro.preference_scheme_" + key, "http").putString("ru.pelraro.preference_host_" + key, service.host());
        }
        preferences.commit();
        System.out.println("mail service stand-in: http://" + service.host() + "/, accounts: "
                + (service.accounts().isEmpty() ? "none (sign up to make one)" : accounts.replaceAll(":[^,]*", "").replace(",", ", ")));
        return service;
    }

    /** Runs GreenMail (IMAPS and SMTPS on free ports) with the users given ("login:password,..."), the app's IMAP and SMTP servers. */
    static void startImap(MailService service, String accounts) throws Exception {
        ServerSetup imaps = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS);
        ServerSetup smtps = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS);
        imaps.setServerStartupTimeout(30000);
        smtps.setServerStartupTimeout(30000);
        GreenMail server = new GreenMail(new ServerSetup[] {imaps, smtps});
        server.start();
        for (String account : accounts.split(",")) {
            String login = account.substring(0, account.indexOf(':'));
            server.setUser(login, login, account.substring(account.indexOf(':') + 1));
        }
        // the tests' stand-ins for name resolution (META-INF/javamail.providers) connect there
        for (String type : new String[] {"LocalImapsStore", "LocalSmtpTransport"}) {
            Field field = Class.forName("ru.pelraro.mailbox.cmd.imap." + type).getDeclaredField("sServer");
            field.setAccessible(true);
            field.set(null, new InetSocketAddress("127.0.0.1", (type.contains("Imap") ? server.getImaps() : server.getSmtps()).getPort()));
        }
        // the mail service signs in the outside mailboxes whose passwords it takes
        service.imap = new InetSocketAddress("127.0.0.1", server.getImaps().getPort());
        System.out.println("IMAP server: imaps 127.0.0.1:" + server.getImaps().getPort() + ", smtps 127.0.0.1:"
                + server.getSmtps().getPort() + ", users: " + accounts.replaceAll(":[^,]*", "").replace(",", ", "));
    }

    /** The host's storage as a device's: external storage mounted, with free space (1 GB of 4). */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
    }

    /**
     * Gives the started app its own mail provider. Robolectric makes a provider when first asked, on
     * the app of that moment, and keeps it for the whole test: a command of an earlier test still
     * running while Robolectric resets between the two may have made it on that test's app and
     * database, whose accounts this app would then find at its start.
     */
    public static void ownMailProvider() {
        Application app = RuntimeEnvironment.getApplication();
        if (OrmContentProvider.getFromContext(app, MailContentProvider.AUTHORITY).getContext().getApplicationContext() != app) {
            Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        }
    }

    /** Starts the launcher activity and follows the activities it starts; returns the last. */
    public static Activity launch() throws Exception {
        if (Boolean.getBoolean("launch.log")) {
            ShadowLog.stream = System.out;
        }
        ownMailProvider();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        intent.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
        Activity activity = null;
        for (int hops = 0; intent != null && hops < 5; hops++) {
            System.out.println("starting: " + intent);
            activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            System.out.println("on screen: " + activity.getClass().getName());
            intent = settle(activity);
        }
        return activity;
    }

    /**
     * Lets the app's background work (real threads) and the main looper (paused clock, so delays
     * such as the splash delay pass at once) run until the activity starts another one, or until
     * a few seconds pass with nothing started.
     */
    private static Intent settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Intent next = nextStarted(activity);
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    private static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void launch_and_screenshot() throws Exception {
        MailService service = startMailService(System.getProperty("mail.accounts", ""));
        mountStorage();
        if (!System.getProperty("imap.accounts", "").isEmpty()) {
            startImap(service, System.getProperty("imap.accounts"));
        }
        Activity activity = launch();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out);
    }
}
