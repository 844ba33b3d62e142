/*
 * Keeps one SignalIndicator per signal source and attaches or detaches all of them together. Each
 * enum constant names the ConnectionClassProvider subtype that serves it. On each call setActive
 * resolves that provider through the context's Locator and adds or removes the stored listener,
 * with map access guarded by the manager's monitor.
 */
package ru.pelraro;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SignalIndicatorManager {

    /**
     * Each constant carries a numeric id, a display title and the provider class looked up in the
     * Locator; COMPOSITE uses the ConnectionClassProvider base type itself as its key.
     */
    public enum SignalIndicatorNotifier {
        FACEBOOK(101, "Facebook signal indicator", BandwidthConnectionClassManager.class),
        HARDWARE(102, "Hardware signale indicator", NetworkStateConnectionClassManager.class),
        NTP(103, "NTP signal indicator", NtpConnectionClassManager.class),
        COMPOSITE(104, "Composite signal indicator", ConnectionClassProvider.class);

        int id;
        String title;
        Class<? extends ConnectionClassProvider> clazz;

        SignalIndicatorNotifier(int id, String title, Class<? extends ConnectionClassProvider> clazz) {
            this.id = id;
            this.title = title;
            this.clazz = clazz;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Class<? extends ConnectionClassProvider> getManagerClass() {
            return clazz;
        }
    }

    private final Context context;
    private final Map<SignalIndicatorNotifier, SignalIndicator> listeners;

    public SignalIndicatorManager(Context context) {
        this.context = context;
        this.listeners = new HashMap<>();
    }

    public void addListener(SignalIndicatorNotifier signalIndicatorNotifier, SignalIndicator listener) {
        synchronized (this) {
            // Keyed by notifier, so a second call for the same notifier replaces the stored
            // listener.
            listeners.put(signalIndicatorNotifier, listener);
        }
    }

    public void setActive(boolean active) {
        synchronized (this) {
            for (SignalIndicatorNotifier notifier : listeners.keySet()) {
                ConnectionClassProvider newManager = Locator.from(context).locate(notifier.getManagerClass());
                if (active) {
                    newManager.addListener(listeners.get(notifier));
                } else {
                    // Deactivation also calls cancelNotification on each listener; activation only
                    // attaches.
                    newManager.removeListener(listeners.get(notifier));
                    listeners.get(notifier).cancelNotification();
                }
            }
        }
    }

    public static boolean isAlphaOrDebugBuild() {
        return "release".equals("alpha") || "release".equals("branchAlpha") || "release".equals("debug");
    }

}
