package ru.pelraro.mailbox.content.impl.prefetch;

import android.content.Context;

import ru.pelraro.mailbox.cmd.prefetch.HeadersPrefetch;
import ru.pelraro.mailbox.cmd.prefetch.PrefetchBaseCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * The user asked to sync: loads the headers of the current folder whatever the battery, then
 * goes on with the folder's list in the current mode.
 */
public class ManualPrefetchState extends PrefetcherState {

    public ManualPrefetchState(StateContainer stateContainer, CommonDataManager dataManager, Context context,
                               MailboxContext mailboxContext) {
        super(stateContainer, dataManager, mailboxContext);
    }

    @Override
    boolean isReady(PrefetcherEnvironment environment) {
        return true;
    }

    @Override
    PrefetchBaseCommand createCommand() {
        return new HeadersPrefetch(getDataManager(), getMailboxContext(), getMailboxContext().getFolderId());
    }

    @Override
    void onPrefetchComplete(MailboxContext mailboxContext) {
        IdlePrefectherState.startList(this, mailboxContext, getStateContainer().getMode());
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
