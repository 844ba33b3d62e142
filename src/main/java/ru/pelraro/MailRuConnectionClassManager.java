/*
 * Base class for tracking connection quality and telling listeners when it changes, with callbacks
 * delivered on the main thread. Subclasses push new values through updateConnectionQuality, and
 * listeners hear only of actual changes. A newly added listener is told the current value at once.
 * Network state comes from the injected NetworkInfoProvider, and the inner receiver forwards it on
 * each broadcast.
 */
package ru.pelraro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

public abstract class MailRuConnectionClassManager implements ConnectionClassProvider {

    // Current connection quality
    private AtomicReference<ConnectionQuality> connectionQuality;

    // Listener list
    private final Set<ConnectionClassListener> listeners;

    private final NetworkInfoProvider networkStateProvider;

    // Handler allows us to post back on the main thread
    private final Handler mainHandler;

    private final Context context;

    protected MailRuConnectionClassManager(@NonNull final Context context,
                                        @NonNull final NetworkInfoProvider networkStateProvider) {
        this.context = context;
        this.networkStateProvider = networkStateProvider;
        mainHandler = new Handler(Looper.getMainLooper());
        // Starts as UNKNOWN, which is what new listeners receive until a subclass reports
        // something else.
        connectionQuality = new AtomicReference<>(ConnectionQuality.UNKNOWN);
        // A copy-on-write set lets listeners be added or removed while notifyListeners iterates,
        // without locking.
        listeners = new CopyOnWriteArraySet<>();
    }

    @Override
    public void addListener(ConnectionClassListener listener) {
        // A duplicate add returns false and triggers no callback.
        if (listeners.add(listener)) {
            notifyListener(listener, getQuality());
        }
    }

    @Override
    public void removeListener(ConnectionClassListener listener) {
        listeners.remove(listener);
    }

    protected Context getContext() {
        return context;
    }

    @NonNull
    @Override
    public ConnectionQuality getQuality() {
        return connectionQuality.get();
    }

    protected void updateConnectionQuality(final ConnectionQuality newQuality) {
        final ConnectionQuality currentState = getQuality();
        connectionQuality.set(newQuality);
        // Compares with the previous value by identity, which holds for enum constants, so setting
        // the same quality again notifies no one.
        if (currentState != newQuality) {
            notifyListeners(newQuality);
        }
    }

    private void notifyListeners(final ConnectionQuality connectionClass) {
        for (ConnectionClassListener listener : listeners) {
            notifyListener(listener, connectionClass);
        }
    }

    protected void notifyListener(final ConnectionClassListener listener,
                                  final ConnectionQuality connectionClass) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                listener.onConnectionClassChanged(connectionClass);
            }
        };
        // Runs inline when already on the main thread, so the callback finishes before this call
        // returns; otherwise it is queued and runs later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    @Override
    public void stop() {
        // Resets without notifying listeners, so they keep the last quality they were told.
        connectionQuality.set(ConnectionQuality.UNKNOWN);
    }

    @Nullable
    protected NetworkInfo getNetworkInfo() {
        return networkStateProvider.getActiveNetworkInfo();
    }

    NetworkInfoProvider getNetworkStateProvider() {
        return networkStateProvider;
    }

    public class NetworkStateChangeReceiver extends BroadcastReceiver {

        private final NetworkInfoListener listener;

        public NetworkStateChangeReceiver(final NetworkInfoListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The intent is ignored; each broadcast asks the provider for the active network,
            // which may be null when there is none, and passes that on.
            final NetworkInfo networkInfo = getNetworkInfo();
            listener.onNetworkInfo(networkInfo);
        }
    }

    public interface NetworkInfoListener {
        void onNetworkInfo(final NetworkInfo networkInfo);
    }

}
