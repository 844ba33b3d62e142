/*
 * Passes bandwidth samples, listener registration and quality queries to the shared
 * ConnectionClassManager singleton. It adds one static override: while setTestConnectionQuality
 * holds a non-null quality, getCurrentBandwidthQuality returns that value instead of the measured
 * one. Setting it back to null restores the measured quality.
 */
package ru.pelraro.mailbox.content;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;

public class ConnectionClassManagerWrapper {
    private static ConnectionQuality sTestConnectionQuality;

    public static void reset() {
        ConnectionClassManager.getInstance().reset();
    }

    public static ConnectionQuality getCurrentBandwidthQuality() {
        if(sTestConnectionQuality != null){
            return sTestConnectionQuality;
        }

        return ConnectionClassManager.getInstance().getCurrentBandwidthQuality();
    }

    public static void addBandwidth(long bytes, long timeInMs) {
        ConnectionClassManager.getInstance().addBandwidth(bytes, timeInMs);
    }

    /**
     * Unlike the other members this is an instance method, so it needs a wrapper object, and the
     * test override does not affect it.
     */
    public double getDownloadKBitsPerSecond() {
        return ConnectionClassManager.getInstance().getDownloadKBitsPerSecond();
    }

    public static ConnectionQuality register(ConnectionClassManager.ConnectionClassStateChangeListener listener) {
        return ConnectionClassManager.getInstance().register(listener);
    }

    public static void remove(ConnectionClassManager.ConnectionClassStateChangeListener listener)
    {
        ConnectionClassManager.getInstance().remove(listener);
    }

    public static void setTestConnectionQuality(ConnectionQuality mCONNECTION_QUALITY) {
        sTestConnectionQuality = mCONNECTION_QUALITY;
    }
}
