/*
 * Hands back the system's active network only while it is connected or connecting. A disconnected
 * network, no active network or a missing connectivity service all give null.
 */
package ru.pelraro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;

public class ActiveNetworkInfoProvider implements NetworkInfoProvider {

    private final Context context;

    public ActiveNetworkInfoProvider(Context context) {
        this.context = context;

    }

    @Nullable
    @Override
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // A network that exists but is neither connected nor connecting is treated the same as
            // having no network.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                return networkInfo;
            }
        }
        return null;
    }
}
