package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.cmd.prefetch.PrefetchBaseCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Nothing to prefetch; opening an account or folder, or refreshing it, starts the list of the
 * current mode.
 */
public class IdlePrefectherState extends PrefetcherState {

    public IdlePrefectherState(StateContainer stateContainer, CommonDataManager dataManager) {
        super(stateContainer, dataManager, dataManager.getMailboxContext());
    }

    @Override
    PrefetchBaseCommand createCommand() {
        return null;
    }

    @Override
    void onPrefetchComplete(MailboxContext mailboxContext) {
    }

    @Override
    void onProfileChanged(MailboxContext mailboxContext, StateContainer.Mode mode) {
        startList(this, mailboxContext, mode);
    }

    @Override
    void onFolderChanged(MailboxContext mailboxContext, long newFolderId, StateContainer.Mode mode) {
        startList(this, mailboxContext, mode);
    }

    @Override
    void onPullToRefresh(MailboxContext mailboxContext, StateContainer.Mode mode) {
        startList(this, mailboxContext, mode);
    }

    /**
     * Replaces the state with the folder's list state of the mode.
     */
    static void startList(PrefetcherState from, MailboxContext mailboxContext, StateContainer.Mode mode) {
        if (mode == StateContainer.Mode.THREAD) {
            from.nextState(new ThreadListInFolderState(from.getStateContainer(), from.getDataManager(), mailboxContext));
        } else {
            from.nextState(new MailListInFolderState(from.getStateContainer(), from.getDataManager(), mailboxContext));
        }
    }
}
