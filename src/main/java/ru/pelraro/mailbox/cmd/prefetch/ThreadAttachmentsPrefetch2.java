/*
 * Runs PrefetchCommand with a ThreadWithAttachmentsSelector as its message source. toMessageList
 * turns the selector's data into a fresh message list for the inherited prefetch logic.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class ThreadAttachmentsPrefetch2 extends PrefetchCommand<ThreadWithAttachmentsSelector> {

    public ThreadAttachmentsPrefetch2(CommonDataManager dataManager, MailboxContext mailboxContext) {
        super(dataManager, mailboxContext, new ThreadWithAttachmentsSelector(mailboxContext, dataManager.getApplicationContext()));
    }

    @Override
    public <T> List<MailMessage> toMessageList(@NonNull T data) {
        // The data must be a List or the cast throws. The copy lets the returned list change
        // without touching the selector's data.
        final List<MailMessage> items = new ArrayList<>((List<MailMessage>) data);
        return items;
    }
}
