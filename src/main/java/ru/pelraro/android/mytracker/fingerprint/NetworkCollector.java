/*
 * Reads the active network through the connectivity service, publishes its type name as
 * "connection", and keeps its connected status for isConnected.
 */
package ru.pelraro.android.mytracker.fingerprint;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.pelraro.android.mytracker.MyTrackerLog;

public class NetworkCollector extends FingerprintBase {

    private boolean connected;
    private String typeName;

    public void collectNetworkState(Context context) {
        clearParams();
        // These defaults, connected with an empty type name, remain when there is no active
        // network or the permission is missing.
        connected = true;
        typeName = "";
        try {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                connected = activeNetwork.isConnected();
                typeName = activeNetwork.getTypeName();
                putParam("connection", typeName);
            }
        } catch (SecurityException e) {
            MyTrackerLog.debug("No permissions for access to network state");
        }
    }

    /**
     * Returns false until the first collectNetworkState call sets the field.
     */
    public boolean isConnected() {
        return connected;
    }
}
