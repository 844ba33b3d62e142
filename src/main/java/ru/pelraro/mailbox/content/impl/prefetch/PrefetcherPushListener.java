/*
 * Turns incoming new-mail pushes into a sync request for the profile's account, with the push and
 * a PUSH event type carried in the sync extras.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.sync.PushEvent;
import ru.pelraro.util.push.NewMailPush;
import ru.pelraro.util.push.PushMessage;
import ru.pelraro.util.push.PushMessagesTransport;

public class PrefetcherPushListener implements PushMessagesTransport.MessageListener {
    private Context mContext;

    public PrefetcherPushListener(Context context) {
        mContext = context;
    }

    private boolean isAccountExistInDataManager(String profileId, Context context) {
        CommonDataManager commonDataManager = CommonDataManager.from(context);
        return commonDataManager.getAccountFromDB(profileId) != null;
    }

    @Override
    public void onPushMessageReceived(PushMessage pushMessage) {
        // Only new-mail pushes are acted on, and only when the profile exists both in the platform
        // account manager and in the data manager's database. Any other message is ignored.
        if (pushMessage instanceof NewMailPush && PrefetcherStateListener.isAccountExistInAccountManager(mContext, pushMessage.getProfileId()) && isAccountExistInDataManager(pushMessage.getProfileId(), mContext)) {
            Account account = new Account(pushMessage.getProfileId(), "gmail.google.mail.app");
            Bundle extras = new Bundle();
            // The event type and the push payload are both written into the same extras bundle
            // passed to requestSync.
            PrefetcherStateListener.setEventType(PrefetcherStateListener.PrefetcherEvent.PUSH, extras);
            PushEvent.putPushInBundle(extras, pushMessage);
            CommonDataManager commonDataManager = CommonDataManager.from(mContext);
            commonDataManager.requestSync(account, "gmail.google.mail.app.content", extras);
        }
    }

    /**
     * Errors reported by the push transport are ignored.
     */
    @Override
    public void onCannotHandleReceivedMessage(Exception e) {}
}
