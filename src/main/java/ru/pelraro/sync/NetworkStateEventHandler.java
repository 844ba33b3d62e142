/*
 * Passes a network state change to the prefetcher, with the state carried in the extras as its
 * enum ordinal.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

public class NetworkStateEventHandler extends PrefetchEventHandler {

    public NetworkStateEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handle(MailboxContext mailboxContext) {
        int stateIndex = getExtras().getInt("EXTRA_KEY_NETWORK_STATE");
        // The ordinal maps back through values(), so writer and reader need the same constant
        // order. A missing key reads 0, the first constant, and an index out of range throws.
        NetworkStateReceiver.NetworkState state = NetworkStateReceiver.NetworkState.values()[stateIndex];
        getPrefetcher().onNetworkStateChanged(state);
    }

    public static void putNetworkState(Bundle dataBundle, NetworkStateReceiver.NetworkState state) {
        dataBundle.putInt("EXTRA_KEY_NETWORK_STATE", state.ordinal());
    }
}
