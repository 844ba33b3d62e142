/*
 * Prefetcher whose event callbacks are gated by a user preference. Each overridden callback
 * forwards to the base Prefetcher only when the preference is true, and otherwise returns without
 * doing anything. The preference is read on every call, so turning it on or off affects the next
 * event without rebuilding the object. Events dropped while it is disabled are not stored here.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import android.content.Context;
import android.preference.PreferenceManager;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.List;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.push.NewMailPush;

public class TogglePrefetcher extends Prefetcher {

    /**
     * Kept so that the default shared preferences can be read on each check.
     */
    private final Context mContext;

    public TogglePrefetcher(Context context, CommonDataManager dataManager,
                            BatteryStateReceiver.BatteryState initialBatteryState, NetworkStateReceiver.NetworkState initialNetworkState,
                            ConnectionQuality quality, RequestArbitor requestArbitor) {
        super(context, dataManager, initialBatteryState, initialNetworkState, quality, requestArbitor);
        mContext = context;
    }

    /**
     * Completion is gated too: if the preference is turned off while a command runs, its
     * completion is not passed to the base class.
     */
    @Override
    public void onPrefetchComplete(MailboxContext mailboxContext) {
        if (isPrefetchEnabled()) {
            super.onPrefetchComplete(mailboxContext);
        }
    }

    @Override
    public void onProfileChanged(MailboxContext mailboxContext) {
        if (isPrefetchEnabled()) {
            super.onProfileChanged(mailboxContext);
        }
    }

    @Override
    public void onFolderChanged(MailboxContext mailboxContext, long passedMailBoxId) {
        if (isPrefetchEnabled()) {
            super.onFolderChanged(mailboxContext, passedMailBoxId);
        }
    }

    @Override
    public void onPullToRefresh(MailboxContext mailboxContext) {
        if (isPrefetchEnabled()) {
            super.onPullToRefresh(mailboxContext);
        }
    }

    @Override
    public void onMailOpened(MailboxContext mailboxContext, String messageId) {
        if (isPrefetchEnabled()) {
            super.onMailOpened(mailboxContext, messageId);
        }
    }

    @Override
    public void onPush(MailboxContext mailboxContext, NewMailPush newMailPush) {
        if (isPrefetchEnabled()) {
            super.onPush(mailboxContext, newMailPush);
        }
    }

    @Override
    public void onThreadOpened(MailboxContext mailboxContext, String threadId) {
        if (isPrefetchEnabled()) {
            super.onThreadOpened(mailboxContext, threadId);
        }
    }

    /**
     * While prefetch is disabled, the base class is not told of battery or network changes either.
     */
    @Override
    public void onBatteryStateChanged(BatteryStateReceiver.BatteryState batteryState) {
        if (isPrefetchEnabled()) {
            super.onBatteryStateChanged(batteryState);
        }
    }

    @Override
    public void onNetworkStateChanged(NetworkStateReceiver.NetworkState newState) {
        if (isPrefetchEnabled()) {
            super.onNetworkStateChanged(newState);
        }
    }

    @Override
    public void onLogout(MailboxContext mailboxContext) {
        if (isPrefetchEnabled()) {
            super.onLogout(mailboxContext);
        }
    }

    @Override
    public void onManualSync(MailboxContext mailboxContext) {
        if (isPrefetchEnabled()) {
            super.onManualSync(mailboxContext);
        }
    }

    @Override
    public void onCancel(MailboxContext mailboxContext) {
        if (isPrefetchEnabled()) {
            super.onCancel(mailboxContext);
        }
    }

    @Override
    public void onMessagesOnScreen(MailboxContext mailboxContext, List<String> messageIds) {
        if (isPrefetchEnabled()) {
            super.onMessagesOnScreen(mailboxContext, messageIds);
        }
    }


    /**
     * Reads the key from the default shared preferences with false as the fallback. When the key
     * was never written, prefetch stays off and every gated callback returns without effect.
     */
    private boolean isPrefetchEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("toggle_prefetcher_enabled", false);
    }
}
