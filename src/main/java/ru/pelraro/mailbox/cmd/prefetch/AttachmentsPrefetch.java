/*
 * Prefetches attachments for the mails that the database selection reports as having them. The
 * selection is passed to PrefetchCommand as its main command. This class only turns that command's
 * database response into the list that PrefetchCommand works through one mail at a time.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AttachmentsPrefetch", logLevel = Level.V)
public class AttachmentsPrefetch extends PrefetchCommand<SelectMailsWithAttachmentsFromDb> {
	public AttachmentsPrefetch(CommonDataManager commonDataManager, MailboxContext mailboxContext) {
		super(commonDataManager, mailboxContext, new SelectMailsWithAttachmentsFromDb(commonDataManager.getApplicationContext(), mailboxContext));
	}

	@Override
	public List<MailMessage> toMessageList(@NonNull Object object) {
		//noinspection unchecked
		AsyncDbHandler.CommonResponse<MailMessage, Integer> response = (AsyncDbHandler.CommonResponse<MailMessage, Integer>) object;
		// A null list becomes empty. The result is copied into a new ArrayList because
		// PrefetchCommand removes entries from it.
		return new ArrayList<>(response.getList() == null? Collections.<MailMessage>emptyList() : response.getList());
	}
}
