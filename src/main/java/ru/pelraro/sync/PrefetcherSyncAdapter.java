/*
 * Sync adapter that turns a sync request into a prefetcher event for one account. onPerformSync
 * only posts a task to a Handler and returns. The posted task reads the event type from the
 * extras, defaulting to a manual sync. dispatchEvent then builds a mailbox context for the
 * matching profile, sets its folder to the data manager's current folder, and hands it to the
 * PrefetchEventHandler that the event supplies.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;

import ru.pelraro.Locator;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;
import ru.pelraro.mailbox.content.impl.prefetch.PrefetcherStateListener;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "PrefetcherSyncAdapter")
class PrefetcherSyncAdapter extends AbstractThreadedSyncAdapter {

    private final DataManager dataManager;
    private final Prefetcher prefetcher;
    private final Handler handler;

    public PrefetcherSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        dataManager = CommonDataManager.from(context);
        prefetcher = Locator.from(context).locate(Prefetcher.class);
        // new Handler() binds to the Looper of the constructing thread, so the constructor needs a
        // thread with a Looper. Every posted dispatch runs on that thread, not on the sync thread.
        handler = new Handler();
    }

    @Override
    public void onPerformSync(final Account account, final Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        // Because the work is posted, onPerformSync returns before the event is handled, and
        // syncResult is never changed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 9991 serves as the absent-key default here; when it comes back, the event
                // becomes MANUAL_SYNC.
                int i = extras.getInt("EXTRA_EVENT_TYPE_KEY", 9991);
                if (i != 9991) {
                    dispatchEvent(account, extras, i);
                } else {
                    dispatchEvent(account, extras, PrefetcherStateListener.PrefetcherEvent.MANUAL_SYNC.getValue());
                }
            }
        });

    }

    private void dispatchEvent(Account account, Bundle extras, int i) {
        PrefetcherStateListener.PrefetcherEvent prefetcherEvent = PrefetcherStateListener.PrefetcherEvent.fromInt(i);
        // An account whose name is not a valid profile is dropped without dispatching anything.
        if (BaseMailboxContext.isValidProfile(getContext(), account.name)) {
            BaseMailboxContext mailboxContext = new BaseMailboxContext(findProfile(account.name, dataManager));
            mailboxContext.setFolder(dataManager.getCurrentFolderId());
            PrefetchEventHandler handler = prefetcherEvent.getEventHandler(prefetcher, account, extras);
            handler.dispatch(mailboxContext);
        }
    }

    /**
     * Returns the first profile whose login equals the name exactly, or null when none matches.
     */
    public static MailboxProfile findProfile(String login, DataManager dataManager) {
        for (MailboxProfile profile : dataManager.getAccounts()) {
            if (profile.getLogin().equals(login)) {
                return profile;
            }
        }
        return null;
    }

}
