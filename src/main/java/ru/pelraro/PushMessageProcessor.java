package ru.pelraro;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DbMergeListener;
import ru.pelraro.mailbox.cmd.database.InsertPosition;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NewMailPush;
import ru.pelraro.util.push.PushMessagesTransport;

/**
 * Turns the unread messages that a background sync of the inbox adds to the database into new
 * mail pushes, handed to the push transport's listeners when the merge ends, as a push from the
 * server would be. So new mail is notified even where no push arrives.
 */
@LogConfig(logLevel = Level.D, logTag = "PushMessageProcessor")
public class PushMessageProcessor implements DbMergeListener<MailMessage> {

    private static final Log LOG = Log.getLog(PushMessageProcessor.class);

    private final PushMessagesTransport mTransport;
    private final List<NewMailPush> mPushes = new ArrayList<>();

    public PushMessageProcessor(PushMessagesTransport transport) {
        mTransport = transport;
    }

    @Override
    public synchronized void onStart() {
        mPushes.clear();
    }

    @Override
    public synchronized void onAdded(MailMessage addedItem, InsertPosition insertPosition) {
        if (addedItem.isUnread()) {
            mPushes.add(createPush(addedItem));
        }
    }

    @Override
    public void onRemoved(MailMessage removedItem) {
    }

    @Override
    public void onChanged(MailMessage oldItem, MailMessage newItem) {
    }

    @Override
    public void onFinish() {
        List<NewMailPush> pushes;
        synchronized (this) {
            pushes = new ArrayList<>(mPushes);
            mPushes.clear();
        }
        LOG.d("new unread messages: " + pushes.size());
        for (NewMailPush push : pushes) {
            mTransport.notifyPushMessageReceived(push);
        }
    }

    private NewMailPush createPush(MailMessage message) {
        NewMailPush push = new NewMailPush();
        push.setProfileId(message.getAccountName());
        push.setMessageId(message.getId());
        push.setFolderId(message.getFolderId());
        push.setSender(message.getFrom());
        push.setSubject(message.getSubject());
        push.setSnippet(message.getSnippet());
        if (message.getDate() != null) {
            push.setTimestamp(message.getDate().getTime());
        }
        push.setHasAttachments(message.hasAttach());
        push.setThreadId(message.getMailThreadId());
        return push;
    }
}
