/*
 * Loads message bodies in the background, strictly one after another. The main command from the
 * subclass runs first, and toMessageList turns its result into a queue. Each finished
 * GetMailMessageCmd queues image prefetch for content that loaded and then the request for the
 * next body. At most one body request is therefore pending at any time. Cancelling the command
 * stops the chain before the next request.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.GetMailMessageCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class BodiesPrefetchCommand extends PrefetchBaseCommand {
	private BaseCommand<?, ?> mainCommand;
	private List<MailMessage> mails;

	public BodiesPrefetchCommand(Context context, MailboxContext mailboxContext, BaseCommand<?, ?> mainCommand) {
		super(context, mailboxContext);
		this.mainCommand = mainCommand;
		addCommand(mainCommand);
	}

	/**
	 * Called after every body request, whether or not it succeeded; it is empty here and
	 * package-private so subclasses in this package can react.
	 */
	void onPrefetchStop() {
	}

	@Nullable
	@CheckForNull
	@Override
	protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
		final T response = super.onExecuteCommand(command);
		// A null main response leaves the queue unset, and no body request is scheduled.
		if (command == mainCommand && response != null) {
			mails = new LinkedList<>(toMessageList(response));
			loadNextBody();
		} else if (command instanceof GetMailMessageCmd) {
			final GetMailMessageCmd messageCmd = ((GetMailMessageCmd) command);
			// Images are prefetched only for bodies that loaded with an OK status; the cast
			// expects that status to carry a MailMessageContent.
			if (messageCmd.statusOK()) {
				final MailMessageContent messageContent = (MailMessageContent) ((CommandStatus.OK)
						messageCmd.getResult()).getData();
				addCommand(new MessageImagesPrefetchCommand(this.getContext(),
						new MessageImagesPrefetchCommand.MessageImagesParams(getLogin(), messageContent)));
			}
			onPrefetchStop();
			// The chain goes on after a failed body load, so one bad message does not stop the
			// rest.
			loadNextBody();
		}
		return response;
	}

	private void loadNextBody() {
		// Removing the head means each mail is requested once, in list order; the chain ends on an
		// empty queue or on cancellation.
		if (!mails.isEmpty() && !isCancelled()) {
			final GetMailMessageCmd prefetchCommand = new GetMailMessageCmd(mContext, getMailboxContext(),
					new GetMailMessageCmd.GetMailMessageParams(mails.remove(0).getId(), getMailboxContext().getProfile().getLogin(), true),
					RequestInitiator.BACKGROUND);
			addCommand(prefetchCommand);
		}
	}

	/**
	 * Subclasses may return any list, even an unmodifiable one, because it is copied into a
	 * LinkedList.
	 */
	protected abstract List<MailMessage> toMessageList(Object object);
}
