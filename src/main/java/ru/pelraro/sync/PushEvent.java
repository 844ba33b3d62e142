/*
 * Carries a new-mail push through a sync Bundle to the prefetcher. putPushInBundle flattens the
 * push into extras before the sync is requested. handle rebuilds a NewMailPush from those extras
 * and passes it to onPush.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;
import ru.pelraro.util.push.NewMailPush;
import ru.pelraro.util.push.PushMessage;

public class PushEvent extends PrefetchEventHandler {

    public PushEvent(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handle(MailboxContext mailboxContext) {
        getPrefetcher().onPush(mailboxContext, readPushFromBundle());
    }

    public static void putPushInBundle(Bundle extras, PushMessage pushMessage) {
        // The cast requires the PushMessage to be a NewMailPush; any other subtype throws
        // ClassCastException.
        NewMailPush push = (NewMailPush) pushMessage;
        extras.putInt("EXTRA_KEY_EVENT_ID", push.getEventId());
        extras.putString("EXTRA_KEY_PROFILE_ID", push.getProfileId());
        extras.putString("EXTRA_KEY_SENDER", push.getSender());
        extras.putString("EXTRA_KEY_MESSAGE_ID", push.getMessageId());
        extras.putLong("EXTRA_KEY_FOLDER_ID", push.getFolderId());
    }

    private NewMailPush readPushFromBundle() {
        NewMailPush push = new NewMailPush();
        push.setProfileId(getExtras().getString("EXTRA_KEY_PROFILE_ID"));
        push.setSender(getExtras().getString("EXTRA_KEY_SENDER"));
        push.setMessageId(getExtras().getString("EXTRA_KEY_MESSAGE_ID"));
        // A missing folder key reads back as 0, and missing string keys read back as null.
        push.setFolderId(getExtras().getLong("EXTRA_KEY_FOLDER_ID"));
        return push;
    }
}
