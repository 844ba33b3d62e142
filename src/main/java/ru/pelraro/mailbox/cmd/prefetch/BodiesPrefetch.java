/*
 * Prefetches bodies for the current folder. The main command selects up to 20 of the login's mails
 * in that folder that have no content yet. This class turns the result into the queue that
 * BodiesPrefetchCommand works through, ordered so that unread mails come first.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "BodiesPrefetch", logLevel = Level.I)
public class BodiesPrefetch extends BodiesPrefetchCommand {
	public BodiesPrefetch(CommonDataManager commonDataManager, MailboxContext mailboxContext) {
		super(commonDataManager.getApplicationContext(), mailboxContext,
				new SelectMailsWithoutContentInFolderFromDb(commonDataManager.getApplicationContext(),
						mailboxContext, mailboxContext.getFolderId()));
	}

	@Override
	protected List<MailMessage> toMessageList(Object object) {
		//noinspection unchecked
		AsyncDbHandler.CommonResponse<MailMessage, Integer> response = (AsyncDbHandler.CommonResponse<MailMessage, Integer>) object;
		// Copied because sorting needs a mutable list, and SelectMailHeadersCmd hands back an
		// unmodifiable one.
		final List<MailMessage> list = new ArrayList<>(response.getList() == null? Collections.<MailMessage>emptyList() : response.getList());
		// The comparator receives this command's folder id, and the sort order decides which body
		// is requested first.
		final UnreadFirstMailsComparator comparator = new UnreadFirstMailsComparator(getFolderId());
		Collections.sort(list, comparator);
		return list;
	}
}
