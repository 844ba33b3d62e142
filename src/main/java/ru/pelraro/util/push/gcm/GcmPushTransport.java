/*
 * Push transport built on Google Cloud Messaging and InstanceID. register and unregister each
 * start an AsyncTask whose background work goes through PackageRequests and whose outcome is
 * reported through the base class notify methods. A shared mPerformingRequest flag refuses a new
 * request while one is running. The current token is cached in mToken and persisted through
 * TokenStorage, with reads and changes guarded by mTokenLock. Incoming push intents arrive through
 * notifyPushIntentReceived.
 */
package ru.pelraro.util.push.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.utils.Callback;
import ru.pelraro.fragments.utils.PackageRequests;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.PushMessage;
import ru.pelraro.util.push.PushMessagesTransport;

@LogConfig(logTag = "GcmPushTransport", logLevel = Level.D)
public class GcmPushTransport extends PushMessagesTransport {

    /**
     * Persistence for the current token and the one it replaced. saveExpiredToken takes no
     * argument, so what it records comes from the storage's own state, and it must be called
     * before saveToken overwrites that state.
     */
    public interface TokenStorage {
        String loadToken();

        @Nullable
        String loadExpiredToken();

        void saveToken(String token);

        void saveExpiredToken();

        void clearToken();

        void clearExpiredToken();
    }

    private final TokenStorage mTokenStorage;
    private final PackageRequests.PackageRequestsApi mPackageManager;
    private final GoogleCloudMessaging mCloudMessaging;

    /**
     * Called from GcmProcessBroadcastService on its worker thread. A SecurityException while
     * reading the message type is reported and the intent is dropped. Only plain data messages
     * become a PushMessage; other GCM types, or a null result from PushProcessor, are ignored.
     */
    void notifyPushIntentReceived(Intent intent) {
        final String messageType;

        try {
            messageType = mCloudMessaging.getMessageType(intent);
        } catch (SecurityException ex) {
            notifyCannotHandleReceivedMessage(ex);
            return;
        }

        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            PushMessage pushMessage = PushProcessor.makePushMessage(getContext(), intent);
            if (pushMessage != null) {
                notifyPushMessageReceived(pushMessage);
            }
        }
    }

    private String mToken;
    /**
     * Volatile because it is set and cleared in onPreExecute and onPostExecute but read inside the
     * synchronized register and unregister.
     */
    private volatile boolean mPerformingRequest;
    private final Object mTokenLock = new Object();

    public GcmPushTransport(Context context, TokenStorage storage) {
        super(context);
        mCloudMessaging = GoogleCloudMessaging.getInstance(context);
        mTokenStorage = storage;
        // The cache starts from whatever storage kept from an earlier run, so getToken can answer
        // before any registration.
        mToken = storage.loadToken();
        mPackageManager = PackageRequests.createPackageRequests(context);
    }

    @Override
    public AvailabilityCheckResult getAvailability() {
        // The Play Services check runs through PackageRequests; if that request fails, the
        // fallback result reports push as unavailable and not recoverable.
        return mPackageManager.execute(new AvailabilityCheckHandler()).onErrorReturn(new PlayServicesNotAvailableResult()).get();
    }

    @Nullable
    @Override
    public String getToken() {
        synchronized (mTokenLock) {
            return mToken;
        }
    }

    @Nullable
    @Override
    public String getExpiredToken() {
        synchronized (mTokenLock) {
            return mTokenStorage.loadExpiredToken();
        }
    }

    @Override
    public void clearToken() {
        synchronized (mTokenLock) {
            // Clears the cache and both stored tokens under one lock hold, so no reader sees an
            // empty cache while storage still has a token.
            mToken = null;
            mTokenStorage.clearExpiredToken();
            mTokenStorage.clearToken();
        }
    }

    @Override
    public synchronized boolean register() {
        // AsyncTask.execute runs onPreExecute on the calling thread before returning, so the flag
        // is already true and a second call is refused with CallDroppedException. Since the flag
        // is shared, a running unregister also blocks register.
        if (!mPerformingRequest) {
            new RegisterAsyncTask().execute(getContext().getString(R.string.push_sender_id));
            return true;
        } else {
            notifyCannotRegister(new CallDroppedException());
            return false;
        }
    }

    @Override
    public synchronized void unregister() {
        if (!mPerformingRequest) {
            new UnregisterAsyncTask().execute();
        } else {
            notifyCannotUnregister(new CallDroppedException());
        }
    }

    @LogConfig(logTag = "RegisterAsyncTask", logLevel = Level.D)
    private class RegisterAsyncTask extends AsyncTask<String, Void, Exception> {

        @Override
        protected void onPreExecute() {
            mPerformingRequest = true;
        }

        @Override
        protected Exception doInBackground(String... senderIds) {
            // Errors from the package request itself are wrapped into an Exception, so
            // onPostExecute reports them as a failed registration instead of letting them escape
            // the task.
            return mPackageManager.execute(new RegisterHandler(senderIds)).onError(new ThrowableExceptionHandler()).get();
        }

        @Nullable
        private Exception performRegister(String[] senderIds) {
            try {
                String token = InstanceID.getInstance(getContext()).getToken(senderIds[0], GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                synchronized (mTokenLock) {
                    // Order matters: the storage records the expired token while it still holds
                    // the previous one, and only then is the new token cached and saved.
                    mTokenStorage.saveExpiredToken();
                    mToken = token;
                    mTokenStorage.saveToken(mToken);
                }
            } catch (IOException | SecurityException e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            mPerformingRequest = false;
            if (exception == null) {
                notifyRegistered();
            } else {
                notifyCannotRegister(exception);
            }
        }

        private class RegisterHandler implements Callback<PackageManager, Exception> {

            private final String[] mParams;

            public RegisterHandler(String... senderIds) {
                mParams = senderIds;
            }

            @Override
            public Exception call(PackageManager packageManager) {
                return performRegister(mParams);
            }
        }
    }

    @LogConfig(logTag = "UnregisterAsyncTask", logLevel = Level.D)
    private class UnregisterAsyncTask extends AsyncTask<Void, Void, Exception> {

        @Override
        protected void onPreExecute() {
            mPerformingRequest = true;
        }

        @Override
        protected Exception doInBackground(Void... senderIds) {
            return mPackageManager.execute(new UnregisterHandler()).onError(new ThrowableExceptionHandler()).get();
        }

        @Nullable
        private Exception performUnregister() {
            try {
                // The token is cleared locally before deleteInstanceID, so if deletion fails the
                // token is already gone when notifyCannotUnregister is reported.
                clearToken();
                InstanceID.getInstance(getContext()).deleteInstanceID();
            } catch (IOException | SecurityException e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            mPerformingRequest = false;
            if (exception == null) {
                notifyUnregistered();
            } else {
                notifyCannotUnregister(exception);
            }
        }

        private class UnregisterHandler implements Callback<PackageManager, Exception> {

            @Override
            public Exception call(PackageManager packageManager) {
                return performUnregister();
            }
        }
    }

    private static class CallDroppedException extends RuntimeException {
        public CallDroppedException() {
            super("Call dropped because of another request being performed");
        }
    }

    /**
     * Adapts any Throwable from PackageRequests into the Exception result type shared by the
     * register and unregister tasks.
     */
    private static class ThrowableExceptionHandler implements Callback<Throwable, Exception> {

        @Override
        public Exception call(Throwable t) {
            return new Exception(t);
        }
    }

    private static class PlayServicesAvailabilityCheckResult implements AvailabilityCheckResult {

        private final int mResultCode;

        private PlayServicesAvailabilityCheckResult(int resultCode) {
            mResultCode = resultCode;
        }

        @Override
        public boolean isAvailable() {
            // Only ConnectionResult.SUCCESS counts as available; any other code is handed to
            // GooglePlayServicesUtil to decide whether the user can fix it.
            return mResultCode == ConnectionResult.SUCCESS;
        }

        @Override
        public boolean isUserRecoverable() {
            return GooglePlayServicesUtil.isUserRecoverableError(mResultCode);
        }

        @Override
        public void showUserRecoveryNotification(Context context) {
            GooglePlayServicesUtil.showErrorNotification(mResultCode, context);
        }
    }

    private class AvailabilityCheckHandler implements Callback<PackageManager, AvailabilityCheckResult> {
        @Override
        public AvailabilityCheckResult call(PackageManager packageManager) {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
            return new PlayServicesAvailabilityCheckResult(resultCode);
        }
    }

    /**
     * Fallback used when the availability check itself fails: it is never available, never
     * recoverable, and its recovery notification does nothing.
     */
    private static class PlayServicesNotAvailableResult implements AvailabilityCheckResult {
        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public boolean isUserRecoverable() {
            return false;
        }

        @Override
        public void showUserRecoveryNotification(Context context) {

        }
    }
}
