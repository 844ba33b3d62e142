package ru.pelraro.mailbox.content.impl.prefetch;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.List;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.push.NewMailPush;

/**
 * The events the prefetcher reacts to: what the user does, what arrives, and changes of the
 * device's state.
 */
public interface PrefetchSignals {

    void onPrefetchComplete(MailboxContext mailboxContext);

    void onProfileChanged(MailboxContext mailboxContext);

    void onFolderChanged(MailboxContext mailboxContext, long newFolderId);

    void onPullToRefresh(MailboxContext mailboxContext);

    void onMailOpened(MailboxContext mailboxContext, String mailMessageId);

    void onPush(MailboxContext mailboxContext, NewMailPush newMailPush);

    void onThreadOpened(MailboxContext mailboxContext, String threadId);

    void onBatteryStateChanged(BatteryStateReceiver.BatteryState batteryState);

    void onNetworkStateChanged(NetworkStateReceiver.NetworkState networkState);

    void onConnectionQualityChanged(ConnectionQuality connectionQuality);

    void onLogout(MailboxContext mailboxContext);

    void onManualSync(MailboxContext mailboxContext);

    void onMessagesOnScreen(MailboxContext mailboxContext, List<String> messageIds);

    void onCancel(MailboxContext mailboxContext);
}
