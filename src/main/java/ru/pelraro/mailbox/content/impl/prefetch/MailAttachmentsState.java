package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.cmd.prefetch.AttachmentsPrefetch2;
import ru.pelraro.mailbox.cmd.prefetch.PrefetchBaseCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Prefetches the attachments of one message; it runs only where the attachment setting allows
 * (always, or on Wi-Fi).
 */
public class MailAttachmentsState extends PrefetcherState {

    private final String mMailMessageId;

    public MailAttachmentsState(StateContainer stateContainer, CommonDataManager dataManager,
                                MailboxContext mailboxContext, String mailMessageId) {
        super(stateContainer, dataManager, mailboxContext);
        mMailMessageId = mailMessageId;
    }

    @Override
    boolean isReady(PrefetcherEnvironment environment) {
        return super.isReady(environment) && isPrefetchAttachAllowed();
    }

    @Override
    PrefetchBaseCommand createCommand() {
        return new AttachmentsPrefetch2(getDataManager().getApplicationContext(), getMailboxContext(), mMailMessageId);
    }

    @Override
    void onPrefetchComplete(MailboxContext mailboxContext) {
        nextState(mailboxContext);
    }

    @Override
    void onProfileChanged(MailboxContext mailboxContext, StateContainer.Mode mode) {
        IdlePrefectherState.startList(this, mailboxContext, mode);
    }

    @Override
    void onFolderChanged(MailboxContext mailboxContext, long newFolderId, StateContainer.Mode mode) {
        IdlePrefectherState.startList(this, mailboxContext, mode);
    }

    @Override
    void onPullToRefresh(MailboxContext mailboxContext, StateContainer.Mode mode) {
        IdlePrefectherState.startList(this, mailboxContext, mode);
    }
}
