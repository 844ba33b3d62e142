/*
 * First step of thread-mode folder prefetch. It fetches the folder's thread list and, on
 * completion, hands off to MailListInThreadsInFolderState. Profile, folder and pull-to-refresh
 * events restart according to the container mode.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.cmd.prefetch.FolderThreadsPrefetch;
import ru.pelraro.mailbox.cmd.prefetch.PrefetchBaseCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class ThreadListInFolderState extends PrefetcherState {

	public ThreadListInFolderState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext) {
		super(stateContainer, dataManager, mailboxContext);
	}

	@Override
	PrefetchBaseCommand createCommand() {
		return new FolderThreadsPrefetch(getDataManager().getApplicationContext(), getMailboxContext());
	}

	@Override
	void onPrefetchComplete(MailboxContext mailboxContext) {
		nextState(new MailListInThreadsInFolderState(getStateContainer(), getDataManager(), mailboxContext));
	}

	@Override
	void onProfileChanged(MailboxContext mailboxContext, StateContainer.Mode mode) {
		switchToNextState(mailboxContext, mode);
	}

	@Override
	void onFolderChanged(MailboxContext mailboxContext, long passedMailBoxId, StateContainer.Mode mode) {
		switchToNextState(mailboxContext, mode);
	}

	@Override
	void onPullToRefresh(MailboxContext mailboxContext, StateContainer.Mode mode) {
		switchToNextState(mailboxContext, mode);
	}

    /**
     * THREAD mode restarts with a fresh state of this class, which refetches the thread list, and
     * MAIL mode switches to MailListInFolderState. Any other mode value, including null, leaves
     * the current state in place.
     */
    private void switchToNextState(MailboxContext mailboxContext, StateContainer.Mode mode) {
		if (mode == StateContainer.Mode.THREAD) {
			nextState(new ThreadListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
		} else if (mode == StateContainer.Mode.MAIL) {
			nextState(new MailListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
		}
	}
}
