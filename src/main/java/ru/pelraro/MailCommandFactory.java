/*
 * Builds mail sync commands bound to one context and an optional request initiator. The factory is
 * immutable: withInitiator returns a new factory. Each create method uses the constructor that
 * takes the initiator when one is set, and the one without it otherwise. When threads are loaded
 * with an initiator, a push-message processor is attached if the container id is 0 and the request
 * was not manual.
 */
package ru.pelraro;

import android.content.Context;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncFoldersCommand2;
import ru.pelraro.mailbox.cmd.SyncMessagesCommand;
import ru.pelraro.mailbox.cmd.SyncSearchMailsCommand;
import ru.pelraro.mailbox.cmd.SyncStringMailsCommand;
import ru.pelraro.mailbox.cmd.SyncThreadsCommand;
import ru.pelraro.mailbox.cmd.SyncThreadsCommand2;
import ru.pelraro.mailbox.cmd.database.DbMergeListener;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.push.PushMessagesTransport;

public final class MailCommandFactory {

    private final RequestInitiator initiator;
    private final Context context;

    public static MailCommandFactory create(Context context) {
        return new MailCommandFactory(context);
    }

    private MailCommandFactory(Context context) {
        this.context = context;
        // Factories from create start without an initiator, so they use the constructors that take
        // none.
        this.initiator = null;
    }

    private MailCommandFactory(Context context, RequestInitiator initiator) {
        this.context = context;
        this.initiator = initiator;
    }

    public MailCommandFactory withInitiator(RequestInitiator initiator) {
        // Leaves this factory unchanged, so one base factory can hand out copies with different
        // initiators.
        return new MailCommandFactory(context, initiator);
    }

    public SyncStringMailsCommand createStringLoadCommand(LoadMailsParams<String> params) {
        return initiator != null
                ? new SyncStringMailsCommand(context, params, initiator)
                : new SyncStringMailsCommand(context, params);
    }

    public SyncThreadsCommand2 createLongLoadCommand(LoadMailsParams<Long> params) {
        return initiator != null
                ? new SyncThreadsCommand2(context, params, initiator, createPushMessageProcessor(params))
                : new SyncThreadsCommand2(context, params);
    }

    public SyncSearchMailsCommand createSearchLoadCommand(LoadMailsParams<MailboxSearch> params) {
        return initiator != null
                ? new SyncSearchMailsCommand(context, params, initiator)
                : new SyncSearchMailsCommand(context, params);
    }

    public SyncThreadsCommand createLongUpdateCommand(LoadMailsParams<Long> params) {
        return initiator != null
                ? new SyncThreadsCommand(context, params, initiator)
                : new SyncThreadsCommand(context, params);
    }

    /**
     * The two mailbox commands never receive the initiator.
     */
    public SyncMessagesCommand createMailboxCommand(MailboxContext mailboxContext) {
        return new SyncMessagesCommand(context, mailboxContext);
    }

    public SyncFoldersCommand2 createMailboxSyncCommand(MailboxContext mailboxContext) {
        return new SyncFoldersCommand2(context, mailboxContext);
    }

    private DbMergeListener<MailMessage> createPushMessageProcessor(LoadMailsParams<Long> params) {
        // Returns null for any other container or for MANUAL requests; for example, container 5
        // with a non-manual initiator gets no processor. The push transport is looked up only when
        // a processor is created.
        return params.getContainerId() == 0 && initiator != RequestInitiator.MANUAL
                ? new PushMessageProcessor(Locator.from(context).locate(PushMessagesTransport.class))
                : null;
    }

}
