/*
 * Prefetches message bodies using BodylessThreadSelector as the source of messages for
 * BodiesPrefetchCommand. toMessageList hands that source's data on as a message list.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class BodylessThreadPrefetch extends BodiesPrefetchCommand {
    public BodylessThreadPrefetch(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, new BodylessThreadSelector(context, mailboxContext));
    }

    @Override
    protected List<MailMessage> toMessageList(Object data) {
        // The list is not copied. Data that is not a List throws ClassCastException here.
        return (List<MailMessage>)data;
    }
}
