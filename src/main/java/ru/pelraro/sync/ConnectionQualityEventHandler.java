/*
 * Relays a connection-quality change to the prefetcher. putConnectionQuality stores the
 * ConnectionQuality constant as a string in the extras Bundle under a fixed key. handle, reached
 * through the base class's dispatch, reads the string back with valueOf and passes the constant to
 * onConnectionQualityChanged.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.os.Bundle;

import com.facebook.network.connectionclass.ConnectionQuality;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ConnectionQualityPrefetcherEventHandler", logLevel = Level.D)
public class ConnectionQualityEventHandler extends PrefetchEventHandler {

    public ConnectionQualityEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handle(MailboxContext mailboxContext) {
        ConnectionQuality state = readConnectionQuality();
        getPrefetcher().onConnectionQualityChanged(state);
    }

    private ConnectionQuality readConnectionQuality() {
        // valueOf needs an exact constant name. If the Bundle lacks the key, getString yields null
        // and Enum.valueOf then throws NullPointerException.
        return ConnectionQuality.valueOf(getExtras().getString("EXTRA_CONNECTION_QUALITY"));
    }

    public static void putConnectionQuality(Bundle dataBundle, ConnectionQuality connectionQuality) {
        dataBundle.putString("EXTRA_CONNECTION_QUALITY", connectionQuality.toString());
    }
}
