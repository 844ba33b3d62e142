/*
 * Decides whether mail images may be loaded, using a stored preference that chooses never, always
 * or only on a good connection, and reports changes to one listener. The constructor reads the
 * preference, builds the matching inner policy and caches its answer in allowed. When a listener
 * is added, this object registers itself as the inner policy's listener and forwards only real
 * flips of allowed. The fixed policies never call back, so their first answer stays; the
 * connection policy re-evaluates on each connection class change.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.concurrent.Callable;

import ru.pelraro.ConnectionClassProvider;
import ru.pelraro.ConnectionClassSelector;
import ru.pelraro.Locator;

public class ConnectionImagePolicy implements ImagePolicy, ImagePolicy.Listener {

    private final Policy policy;

    /**
     * Cached answer, changed only through onImagesAllowed and onImagesDenied, which is what lets
     * repeated identical notifications be swallowed.
     */
    private boolean allowed;
    /**
     * Only one listener is held; a second addListener replaces the first.
     */
    private Listener listener;

    public ConnectionImagePolicy(@NonNull SharedPreferences preferences, @NonNull Context context) {
        this.policy = PolicyType.from(preferences).createPolicy(context);
        this.allowed = policy.isAllowed();
    }

    @Override
    public boolean isImagesAllowed() {
        return allowed;
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        this.listener = listener;
        this.policy.setListener(this);
    }

    /**
     * Only the listener currently held detaches; passing any other instance is ignored and the
     * inner policy keeps calling back.
     */
    @Override
    public void removeListener(@NonNull Listener listener) {
        if (this.listener == listener) {
            this.listener = null;
            this.policy.setListener(null);
        }
    }

    @Override
    public void onImagesAllowed() {
        // Two allowed events in a row: the first flips allowed to true and notifies, the second
        // finds it already true and does nothing.
        if (!allowed) {
            allowed = true;
            if (listener != null) {
                listener.onImagesAllowed();
            }
        }
    }

    @Override
    public void onImagesDenied() {
        if (allowed) {
            allowed = false;
            if (listener != null) {
                listener.onImagesDenied();
            }
        }
    }

    private enum PolicyType {

        NEVER {
            @Override
            Policy createPolicy(Context context) {
                return new FixedPolicy(false);
            }
        },
        WIFI {
            @Override
            Policy createPolicy(Context context) {
                return new WifiConnectionPolicy(context);
            }
        },
        ALWAYS {
            @Override
            Policy createPolicy(Context context) {
                return new FixedPolicy(true);
            }
        };

        abstract Policy createPolicy(Context context);

        /**
         * The stored string is matched by exact enum constant name, and a missing key defaults to
         * WIFI; Enum.valueOf throws IllegalArgumentException for a string that names no constant.
         */
        public static PolicyType from(SharedPreferences provider) {
            return PolicyType.valueOf(provider.getString("show_images_settings_pref", WIFI.name()));
        }

    }

    private interface Policy {

        boolean isAllowed();

        void setListener(Listener listener);

    }

    private static class FixedPolicy implements Policy {

        private final boolean allowed;

        private FixedPolicy(boolean allowed) {
            this.allowed = allowed;
        }

        @Override
        public boolean isAllowed() {
            return allowed;
        }

        @Override
        public void setListener(Listener listener) {

        }

    }

    private static class WifiConnectionPolicy implements ConnectionClassProvider.ConnectionClassListener, Policy{

        /**
         * Connection quality registered as allowing images; the fallbacks of both selectors cover
         * every other class.
         */
        public static final ConnectionQuality QUALITY = ConnectionQuality.GOOD;

        private final ConnectionClassProvider provider;
        /**
         * Answers isAllowed synchronously: true from the callable registered for QUALITY, false
         * from the fallback.
         */
        private final ConnectionClassSelector<Boolean> allowedSelector;
        /**
         * Run on each connection class change; its callables return nothing and instead push an
         * allowed or denied event to the listener.
         */
        private final ConnectionClassSelector<Void> refreshSelector;

        private Listener listener;

        public WifiConnectionPolicy(Context context) {
            this.provider = Locator.from(context).locate(ConnectionClassProvider.class);
            this.refreshSelector = new ConnectionClassSelector.Builder<Void>(context)
                    .addCallable(QUALITY, new GoodConnectionCallable())
                    .setFallback(new ListenerCallable())
                    .build();
            this.allowedSelector = new ConnectionClassSelector.Builder<Boolean>(context)
                    .addCallable(QUALITY, new ValueCallable<>(true))
                    .setFallback(new ValueCallable<>(false))
                    .build();
        }

        /**
         * The provider subscription exists only while a listener is set, so connection changes are
         * received only while someone listens, and clearing the listener unsubscribes.
         */
        @Override
        public void setListener(Listener listener) {
            this.listener = listener;
            if (listener != null) {
                provider.addListener(this);
            } else {
                provider.removeListener(this);
            }
        }

        @Override
        public void onConnectionClassChanged(ConnectionQuality quality) {
            refreshSelector.select();
        }

        @Override
        public boolean isAllowed() {
            return allowedSelector.select();
        }

        private class GoodConnectionCallable implements Callable {

            @Override
            public Void call() throws Exception {
                listener.onImagesAllowed();
                return null;
            }

        }

        private class ListenerCallable implements Callable {

            @Override
            public Void call() throws Exception {
                listener.onImagesDenied();
                return null;
            }

        }

        private static class ValueCallable<T> implements Callable<T> {

            private final T value;

            public ValueCallable(T value) {
                this.value = value;
            }

            @Override
            public T call() throws Exception {
                return value;
            }

        }

    }

}
