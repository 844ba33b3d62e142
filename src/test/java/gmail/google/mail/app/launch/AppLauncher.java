package gmail.google.mail.app.launch;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its host does (not a unit test: surefire's patterns don't match this class):
 * the manifest's launcher activity, then each activity it hands on to, and writes a PNG of the
 * window on screen at the end.
 *
 *   mvn -q test-compile exec:exec@launch      (-Dscreenshot=path/to.png to choose the file)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppLauncher.HostAccountManager.class)
public class AppLauncher {

    /**
     * The host's account service, as far as the app needs it to add an account: it binds the
     * authenticator service that the manifest declares, asks it to add an account, and starts the
     * screen it answers with; the future ends with what that screen hands back.
     */
    @Implements(AccountManager.class)
    public static class HostAccountManager extends ShadowAccountManager {
        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType, final String[] requiredFeatures,
                                                          final Bundle options, final Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            final HostFuture future = new HostFuture(callback, handler);
            new Handler(android.os.Looper.getMainLooper()).post(() -> {
                Application app = RuntimeEnvironment.getApplication();
                Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
                try {
                    ResolveInfo info = app.getPackageManager().resolveService(bind, 0);
                    @SuppressWarnings("unchecked")
                    Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(info.serviceInfo.name), bind).create().get();
                    shadowOf(app).grantPermissions(android.Manifest.permission.ACCOUNT_MANAGER);
                    IAccountAuthenticator.Stub.asInterface(service.onBind(bind)).addAccount(future.response, accountType, authTokenType,
                            requiredFeatures, options == null ? new Bundle() : options);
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
                fail(new android.accounts.AuthenticatorException(code + ": " + message));
            }
        };

        HostFuture(AccountManagerCallback<Bundle> callback, Handler handler) {
            mCallback = callback;
            mHandler = handler == null ? new Handler(android.os.Looper.getMainLooper()) : handler;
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
        public Bundle getResult() throws android.accounts.AuthenticatorException {
            if (mError != null) {
                throw new android.accounts.AuthenticatorException(mError);
            }
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws android.accounts.AuthenticatorException {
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

    /** Starts the launcher activity and follows the activities it starts; returns the last. */
    public static Activity launch() throws Exception {
        if (Boolean.getBoolean("launch.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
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
