/*
 * Generic attachment prefetcher. The subclass's main command runs first, and toMessageList turns
 * its result into pendingMails. Each finished AttachmentsPrefetch2 child then schedules the next
 * mail's AttachmentsPrefetch2. Mails are handled one at a time, in list order.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public abstract class PrefetchCommand<V extends BaseCommand<?, ?>> extends PrefetchBaseCommand {
	/**
	 * Starts empty so scheduling is a no-op before the main result arrives. It is later replaced
	 * by a synchronized view of the subclass list, which must support remove.
	 */
	protected List<MailMessage> pendingMails = new ArrayList<>();
	private final BaseCommand<?, ?> mainCommand;
	private final MailboxContext context;

    public PrefetchCommand(CommonDataManager commonDataManager, MailboxContext mailboxContext, V mainCommand) {
        super(commonDataManager, mailboxContext);
		this.context = mailboxContext;
		this.mainCommand = mainCommand;
		addCommand(this.mainCommand);
	}

	@Override
	@CheckForNull
	@Nullable
	protected <T> T onExecuteCommand(BaseCommand<?, T> child) {
		final T result = super.onExecuteCommand(child);
		if (child == mainCommand) {
			// A null main result schedules nothing, so no attachment work happens.
			if (result != null) {
				pendingMails = Collections.synchronizedList(toMessageList(result));
				scheduleNextMail();
			}
		}
		// Checked separately from the main-command case; each completed per-mail prefetch advances
		// the chain.
		if (child instanceof AttachmentsPrefetch2) {
			scheduleNextMail();
		}
		return result;
	}

	private void scheduleNextMail() {
		if (!pendingMails.isEmpty()) {
			// The head is removed, so each pending mail gets exactly one prefetch command.
			final AttachmentsPrefetch2 command = new AttachmentsPrefetch2(mContext, context, pendingMails.remove(0).getId());
			addCommand(command);
		}
	}

	public abstract <T> List<MailMessage> toMessageList(@NonNull T object);
}
