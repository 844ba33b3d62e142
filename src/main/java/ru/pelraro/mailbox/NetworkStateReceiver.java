package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import ru.pelraro.mailbox.cmd.NetworkSyncCommand;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

public abstract class NetworkStateReceiver extends BroadcastReceiver {

    private static final String DISABLED = "disabled";

    @Override
    public void onReceive(final Context context, Intent intent) {
        NetworkInfo info = getNetworkInfo(context);
        if (info != null && info.isConnected()) {
            RequestArbitor.from(context.getApplicationContext()).execute4(new NetworkSyncCommand(context, null));
        }

        final NetworkState networkState = getNetworkState(context, info);
        onNetworkStateChanged(networkState);
    }

    protected abstract void onNetworkStateChanged(final NetworkState state);

    public static NetworkState getNetworkState(final Context context, final NetworkInfo info) {
        final String pref = getNetworkStateFromPref(context);
        if (!DISABLED.equals(pref)) {
            return NetworkState.valueOf(pref);
        } else {
            return info == null ? NetworkState.NONE : info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkState.WIFI : NetworkState.MOBILE;
        }
    }

    private static String getNetworkStateFromPref(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("test_network_state", DISABLED);
    }

    protected static NetworkInfo getNetworkInfo(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static enum NetworkState {
        WIFI, MOBILE, NONE
    }
}
