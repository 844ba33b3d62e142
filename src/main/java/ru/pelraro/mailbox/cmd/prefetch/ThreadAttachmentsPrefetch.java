/*
 * Attachment prefetch for one thread. The main command lists up to 20 of the thread's messages for
 * the login that have attachments and are in access_type-0 folders. PrefetchCommand then
 * prefetches them in turn.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class ThreadAttachmentsPrefetch extends PrefetchCommand<SelectMailsWithAttachmentsInThreadFromDb> {

	public ThreadAttachmentsPrefetch(CommonDataManager commonDataManager, MailboxContext mailboxContext, String threadId) {
		super(commonDataManager, mailboxContext,
				new SelectMailsWithAttachmentsInThreadFromDb(commonDataManager.getApplicationContext(),
						new SelectMessagesInThreadDbCmd.Params(
								mailboxContext.getProfile().getLogin(), threadId, 20)));
	}

	@Override
	public List<MailMessage> toMessageList(@NonNull Object object) {
		//noinspection unchecked
		AsyncDbHandler.CommonResponse<MailMessage, String> response = (AsyncDbHandler.CommonResponse<MailMessage, String>) object;
		// The list is copied because PrefetchCommand removes from it. The immutable empty list is
		// never removed from, because scheduling checks isEmpty first.
		return response.getList() != null ? new ArrayList<>(response.getList()) : Collections.<MailMessage>emptyList();
	}
}
