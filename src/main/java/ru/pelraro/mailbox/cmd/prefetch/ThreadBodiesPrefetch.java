/*
 * Body prefetch for one thread. SelectBodylessMailsInThreadIdAccessibleFolders runs first with the
 * login, the thread id and 20, and BodiesPrefetchCommand then loads the selected bodies one by one
 * in the order returned.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class ThreadBodiesPrefetch extends BodiesPrefetchCommand {
	private final String threadId;

	public ThreadBodiesPrefetch(Context context, MailboxContext mailboxContext, String threadId) {
		super(context, mailboxContext,
				new SelectBodylessMailsInThreadIdAccessibleFolders(context, new SelectMessagesInThreadDbCmd.Params(
						mailboxContext.getProfile().getLogin(), threadId, 20)));
		this.threadId = threadId;
	}

	@Override
	protected List<MailMessage> toMessageList(Object object) {
		@SuppressWarnings("unchecked") AsyncDbHandler.CommonResponse<MailMessage, String> response = (AsyncDbHandler.CommonResponse<MailMessage, String>) object;
		// A failed response counts as no mails. The list is not copied here because
		// BodiesPrefetchCommand copies it into a LinkedList.
		return (response.isFailed() || response.getList() == null) ? Collections.<MailMessage>emptyList() : response.getList();
	}
}
