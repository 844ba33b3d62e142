package ru.pelraro.util.push;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A push service seen from the application: registration of the device, its token, and the push
 * messages it delivers. Listeners hear of registration results and of received messages; messages
 * found by other means (the polling of "local pushes") are handed on the same way through
 * {@link #notifyPushMessageReceived(PushMessage)}.
 */
public abstract class PushMessagesTransport {

    /**
     * Whether the push service can be used on this device, and how the user may make it usable.
     */
    public interface AvailabilityCheckResult {
        boolean isAvailable();

        boolean isUserRecoverable();

        void showUserRecoveryNotification(Context context);
    }

    public interface RegistrationListener {
        void onRegistered();

        void onCannotRegister(Exception e);

        void onUnregistered();

        void onCannotUnregister(Exception e);
    }

    public interface MessageListener {
        void onPushMessageReceived(PushMessage pushMessage);

        void onCannotHandleReceivedMessage(Exception e);
    }

    private final Context mContext;
    private final List<RegistrationListener> mRegistrationListeners = new CopyOnWriteArrayList<>();
    private final List<MessageListener> mMessageListeners = new CopyOnWriteArrayList<>();

    protected PushMessagesTransport(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    public abstract AvailabilityCheckResult getAvailability();

    /**
     * @return the token under which the push service knows this device, or null before
     * registration.
     */
    @Nullable
    public abstract String getToken();

    /**
     * @return the token that the current one replaced, still to be unsubscribed, or null.
     */
    @Nullable
    public abstract String getExpiredToken();

    public abstract void clearToken();

    /**
     * Starts registering; the result comes to the registration listeners.
     *
     * @return false when the request was refused at once.
     */
    public abstract boolean register();

    public abstract void unregister();

    public boolean isRegistered() {
        return !TextUtils.isEmpty(getToken());
    }

    public void addRegistrationListener(RegistrationListener listener) {
        mRegistrationListeners.add(listener);
    }

    public void addMessageListener(MessageListener listener) {
        mMessageListeners.add(listener);
    }

    protected void notifyRegistered() {
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onRegistered();
        }
    }

    protected void notifyCannotRegister(Exception e) {
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onCannotRegister(e);
        }
    }

    protected void notifyUnregistered() {
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onUnregistered();
        }
    }

    protected void notifyCannotUnregister(Exception e) {
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onCannotUnregister(e);
        }
    }

    public void notifyPushMessageReceived(PushMessage pushMessage) {
        for (MessageListener listener : mMessageListeners) {
            listener.onPushMessageReceived(pushMessage);
        }
    }

    protected void notifyCannotHandleReceivedMessage(Exception e) {
        for (MessageListener listener : mMessageListeners) {
            listener.onCannotHandleReceivedMessage(e);
        }
    }
}
