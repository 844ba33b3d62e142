package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.cmd.prefetch.BodiesPrefetch;
import ru.pelraro.mailbox.cmd.prefetch.PrefetchBaseCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Prefetches the bodies of the folder's messages that have none yet, unread ones first.
 */
public class MailListInFolderState extends PrefetcherState {

    public MailListInFolderState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext) {
        super(stateContainer, dataManager, mailboxContext);
    }

    @Override
    PrefetchBaseCommand createCommand() {
        return new BodiesPrefetch(getDataManager(), getMailboxContext());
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
