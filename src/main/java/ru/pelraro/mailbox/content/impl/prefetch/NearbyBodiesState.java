package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.cmd.prefetch.AdjacentMessagesPrefetch;
import ru.pelraro.mailbox.cmd.prefetch.PrefetchBaseCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * A message was opened: prefetches the bodies of the messages next to it, which the reader pages
 * to, then the attachments of the opened one when the settings allow.
 */
public class NearbyBodiesState extends PrefetcherState {

    private final String mMailMessageId;

    public NearbyBodiesState(StateContainer stateContainer, CommonDataManager dataManager,
                             MailboxContext mailboxContext, String mailMessageId) {
        super(stateContainer, dataManager, mailboxContext);
        mMailMessageId = mailMessageId;
    }

    @Override
    PrefetchBaseCommand createCommand() {
        return new AdjacentMessagesPrefetch(getDataManager().getApplicationContext(), getMailboxContext(), mMailMessageId);
    }

    @Override
    void onPrefetchComplete(MailboxContext mailboxContext) {
        if (isPrefetchAttachAllowed()) {
            nextState(new MailAttachmentsState(getStateContainer(), getDataManager(), mailboxContext, mMailMessageId));
        } else {
            nextState(mailboxContext);
        }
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
