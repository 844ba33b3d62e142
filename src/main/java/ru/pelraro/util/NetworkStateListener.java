/*
 * Callback interface that receives the new NetworkState when the state changes.
 */
package ru.pelraro.util;

import ru.pelraro.mailbox.NetworkStateReceiver;

public interface NetworkStateListener {
	void onNetworkStateChanged(NetworkStateReceiver.NetworkState status);
}
