package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.cmd.prefetch.PrefetchBaseCommand;
import ru.pelraro.mailbox.cmd.prefetch.ThreadBodiesPrefetch;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * A thread was opened: prefetches the bodies of its messages.
 */
public class MailListInThreadState extends PrefetcherState {

    private final String mThreadId;

    public MailListInThreadState(StateContainer stateContainer, CommonDataManager dataManager,
                                 MailboxContext mailboxContext, String threadId) {
        super(stateContainer, dataManager, mailboxContext);
        mThreadId = threadId;
    }

    @Override
    PrefetchBaseCommand createCommand() {
        return new ThreadBodiesPrefetch(getDataManager().getApplicationContext(), getMailboxContext(), mThreadId);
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
