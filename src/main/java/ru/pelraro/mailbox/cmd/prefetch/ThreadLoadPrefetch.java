/*
 * Counts how many messages of a thread are stored locally. If the count is below 20 and counting
 * succeeded, it queues a background load of the thread's first 20 messages, from offset 0, through
 * MailCommandFactory.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.MailCommandFactory;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.CountThreadMessagesDbCmd;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class ThreadLoadPrefetch extends PrefetchBaseCommand {
	private final String threadId;

	public ThreadLoadPrefetch(Context context, MailboxContext mailboxContext, String threadId) {
		super(context, mailboxContext);
		this.threadId = threadId;
		// The params value is the thread id and the tag is the login.
		addCommand(new CountThreadMessagesDbCmd(context, new AccountIdParams<>(this.threadId, mailboxContext.getProfile().getLogin())));
	}

	@Override
	@Nullable
	protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
		T result = super.onExecuteCommand(command);
		if (command instanceof CountThreadMessagesDbCmd) {
			AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
			if (response != null) {
				// Example: 7 stored messages queue the load, while 20 or more queue nothing; an
				// error or a null response also queues nothing.
				if (response.getCount() < 20 && response.getError() == null) {
					final LoadMailsParams<String> folderParams = new LoadMailsParams<>(getMailboxContext(), threadId, 0, 20);
					addCommand(MailCommandFactory.create(mContext).withInitiator(RequestInitiator.BACKGROUND).createStringLoadCommand(folderParams));
				}
			}
		}
		return result;
	}
}
