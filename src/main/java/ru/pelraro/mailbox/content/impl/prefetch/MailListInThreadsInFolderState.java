package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.cmd.prefetch.BodylessThreadPrefetch;
import ru.pelraro.mailbox.cmd.prefetch.PrefetchBaseCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * After the folder's threads are loaded, prefetches the bodies of the messages in them.
 */
public class MailListInThreadsInFolderState extends PrefetcherState {

    public MailListInThreadsInFolderState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext) {
        super(stateContainer, dataManager, mailboxContext);
    }

    @Override
    PrefetchBaseCommand createCommand() {
        return new BodylessThreadPrefetch(getDataManager().getApplicationContext(), getMailboxContext());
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
