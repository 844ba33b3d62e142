/*
 * Derives connection quality from the kind of network in use. It applies the current network at
 * construction, then updates on each connectivity-change broadcast. Only mobile subtypes map to a
 * known quality; everything else reports UNKNOWN.
 */
package ru.pelraro;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.facebook.network.connectionclass.ConnectionQuality;

import ru.pelraro.fragments.utils.BroadcastRequests;

class NetworkStateConnectionClassManager extends MailRuConnectionClassManager {


    protected NetworkStateConnectionClassManager(Context context, NetworkInfoProvider networkInfoProvider) {
        super(context, networkInfoProvider);
        applyCurrentNetworkQuality();
        registerNetworkReceiver();
    }

    private void registerNetworkReceiver() {
        // Listens for the platform connectivity-change action, which is broadcast when network
        // connectivity changes.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        BroadcastRequests.create(getContext()).registerReceiver(
                new NetworkStateChangeReceiver(new NetworkInfoListener() {
                    @Override
                    public void onNetworkInfo(NetworkInfo networkInfo) {
                        // A broadcast without network information resets the quality to UNKNOWN.
                        ConnectionQuality quality = ConnectionQuality.UNKNOWN;
                        if (networkInfo != null) {
                            quality = mapNetworkToQuality(networkInfo);
                        }
                        updateConnectionQuality(quality);
                    }
                }),

                filter).get();
    }

    private void applyCurrentNetworkQuality() {
        NetworkInfo info = getNetworkInfo();
        // With no network at construction, no update is made and the initial quality stays.
        if (info != null) {
            ConnectionQuality quality = mapNetworkToQuality(info);
            updateConnectionQuality(quality);
        }
    }

    private ConnectionQuality mapNetworkToQuality(NetworkInfo info) {
        //Use the mobile network type
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int networkType = info.getSubtype();
            // Mapping by radio technology: LTE is EXCELLENT, the HSPA family GOOD, EDGE MODERATE
            // and GPRS POOR. Any other subtype, such as UMTS or NETWORK_TYPE_UNKNOWN, gives
            // UNKNOWN.
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return ConnectionQuality.EXCELLENT;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return ConnectionQuality.GOOD;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return ConnectionQuality.MODERATE;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return ConnectionQuality.POOR;
                default:
                    return ConnectionQuality.UNKNOWN;
            }
        } else {
            return ConnectionQuality.UNKNOWN;
        }
    }

}
