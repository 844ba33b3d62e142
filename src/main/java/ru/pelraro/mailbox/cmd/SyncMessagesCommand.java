package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Message-level load command whose load request is CheckNewMessages and whose copies are built
 * fresh from the same context, params and initiator.
 */
public class SyncMessagesCommand extends BaseLoadMailsCommand {

    @Override
    public Object copy() {
        // Returns a newly constructed command instead of copying this one's state or status.
        return newInstance();
    }

    public SyncMessagesCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    public SyncMessagesCommand(Context context, LoadMailsParams params, RequestInitiator requestInitiator) {
        super(context, params, requestInitiator);
    }

    @Override
    protected BaseLoadMailsCommand2 createRequest(Context context, LoadMailsParams params, RequestInitiator initiator) {
        // Messages are loaded through CheckNewMessages.
        return new CheckNewMessages(context, params, initiator);
    }

    public ContentLoadCommand newInstance() {
        // Unlike SyncThreadsCommand2, the copy gets no merge listener.
        return new SyncMessagesCommand(getContext(), (LoadMailsParams) getParams(), getInitiator());
    }
}
