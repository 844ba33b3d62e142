/*
 * Prefetch step run after a new-mail push. It fetches the single message named by the push, then
 * moves on to attachment prefetch for that same message, or else to the state chosen by
 * nextState(mailboxContext). Profile, folder and pull-to-refresh events abandon it for a fresh
 * MailListInFolderState, whatever the mode.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.prefetch.MessageIdsPrefetch;
import ru.pelraro.mailbox.cmd.prefetch.PrefetchBaseCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.push.NewMailPush;

public class PushMailBodyState extends PrefetcherState {

	private final NewMailPush mNewMailPush;

	public PushMailBodyState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext, NewMailPush newMailPush) {
		super(stateContainer, dataManager, mailboxContext);
		mNewMailPush = newMailPush;
	}

	@Override
	PrefetchBaseCommand createCommand() {
		// Wraps the push's one message id in an immutable single-element list, because the
		// prefetch command takes a list.
		List<String> messageIds = Collections.singletonList(mNewMailPush.getMessageId());
		return new MessageIdsPrefetch(getDataManager().getApplicationContext(), getMailboxContext(), messageIds);
	}

	@Override
	void onPrefetchComplete(MailboxContext mailboxContext) {
    	// Attachments are only queued when isPrefetchAttachAllowed permits it. The message id
    	// carried into the next state comes from the push, not from mailboxContext.
    	if (isPrefetchAttachAllowed()) {
    		nextState(new MailAttachmentsState(getStateContainer(), getDataManager(), mailboxContext, mNewMailPush.getMessageId()));
    	} else {
			nextState(mailboxContext);
    	}
	}

	@Override
	void onProfileChanged(MailboxContext mailboxContext, StateContainer.Mode mode) {
		nextState(new MailListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
	}

	@Override
	void onFolderChanged(MailboxContext mailboxContext, long passedMailBoxId, StateContainer.Mode mode) {
		nextState(new MailListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
	}

	@Override
	void onPullToRefresh(MailboxContext mailboxContext, StateContainer.Mode mode) {
		nextState(new MailListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
	}

}
