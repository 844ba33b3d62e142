/*
 * Lists ordinary mailbox messages through the shared observer adapter. Every message counts as
 * accessible, rows use MailItemViewHolder, and a header is matched to its row by mail message id.
 * The observer watches the folder list, message list and single-message content types, so folder
 * changes reach it too.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.ViewGroup;

import ru.pelraro.fragments.mailbox.HeadersListener;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.CountsListener;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailMessageIdMatcher;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "RegularMailMessagesAdapter")
public class RegularMailMessagesAdapter extends MailMessagesObserverAdapter<MailMessage, MailItemViewHolder> {

    public RegularMailMessagesAdapter(Context context, CountsListener counter, HeadersListener listener) {
        super(context, counter, listener);
    }

    @Override
    protected boolean isAccessible(MailMessage item) {
        return true;
    }

    @Override
    protected MailItemViewHolder createItemHolder(ViewGroup parent) {
        return new MailItemViewHolder(parent);
    }

    @Override
    protected MailboxDataObserver createObserver(HeadersListener listener) {
        return new MailboxDataObserver(listener, "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.folder",
                "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.mail_message",
                "vnd.android.cursor.item/vnd.gmail.google.mail.app.content.mail_message");
    }

    @Override
    protected Matcher2<MailMessage> createMatcher(MailViewFragment.HeaderInfo<?> headerInfo) {
        // Rows are matched on the header's mail message id alone.
        return new MailMessageIdMatcher(headerInfo.getMailMessageId());
    }
}
