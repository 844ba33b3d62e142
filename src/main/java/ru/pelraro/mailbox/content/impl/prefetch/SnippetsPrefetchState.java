/*
 * Prefetches the messages whose ids were handed in, using the Context given to the constructor
 * rather than the data manager's application context. It runs only when the inherited readiness
 * check passes and the connection quality counts as good. On completion it leaves through
 * nextState(mailboxContext), and profile, folder or pull-to-refresh events restart at
 * MailListInFolderState regardless of mode.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.mailbox.cmd.prefetch.MessageIdsPrefetch;
import ru.pelraro.mailbox.cmd.prefetch.PrefetchBaseCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class SnippetsPrefetchState extends PrefetcherState {

	private Context mContext;
	private List<String> mMsgIds;

	public SnippetsPrefetchState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext, Context context, List<String> msgIds) {
		super(stateContainer, dataManager, mailboxContext);
		mContext = context;
		mMsgIds = msgIds;
	}

	@Override
	@Nullable PrefetchBaseCommand createCommand() {
		return new MessageIdsPrefetch(mContext, getMailboxContext(), mMsgIds);
	}

	@Override
	void onPrefetchComplete(MailboxContext mailboxContext) {
		nextState(mailboxContext);
	}

	@Override
	void onProfileChanged(MailboxContext mailboxContext, StateContainer.Mode mode) {
		nextState(new MailListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
	}

	@Override
	void onFolderChanged(MailboxContext mailboxContext, long folderId, StateContainer.Mode mode) {
		nextState(new MailListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
	}

	@Override
	void onPullToRefresh(MailboxContext mailboxContext, StateContainer.Mode mode) {
		nextState(new MailListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
	}

	/**
	 * Adds a connection-quality gate on top of the inherited checks, so both must be true; with
	 * poor quality this state waits even when everything else allows prefetch.
	 */
	@Override
	boolean isReady(PrefetcherEnvironment environment) {
		return super.isReady(environment) && isGoodConnectionQuality(environment.getConnectionQuality());
	}
}
