/*
 * Gathers messages from the current folder's threads. It first lists up to 20 threads of the
 * folder for the login. It then queries each thread's messages in turn, up to 20 per thread,
 * through the subclass's createThreadCommand. All results go into threadMails, so up to 400 mails
 * in total. Once all children have run, onExecute sorts them unread-first and returns them.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.cmd.database.SelectThreadsInFolderDbCmd;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class ThreadsPrefetchCommand extends CompositeCommand {
	private final MailboxContext context;
	private final Context appContext;
	/**
	 * Shared accumulator filled by every thread query and returned by onExecute.
	 */
	private final List<MailMessage> threadMails = new ArrayList<>();
	/**
	 * Threads still waiting for a message query, taken in FIFO order.
	 */
	private Queue<MailThreadRepresentation> pendingThreads = new LinkedList<>();

	public ThreadsPrefetchCommand(MailboxContext mailboxContext, Context context) {
		this.context = mailboxContext;
		this.appContext = context;
		addCommand(new SelectThreadsInFolderDbCmd(context, new SelectThreadsInFolderDbCmd.Params(mailboxContext.getFolderId(),
				mailboxContext.getProfile().getLogin(), 20)));
	}

	@Nullable
	@Override
	protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
		final T response = super.onExecuteCommand(command);
		if (command instanceof SelectThreadsInFolderDbCmd && response != null) {
			//noinspection unchecked
			AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> threadsCmdResponse = (AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>) response;
			// A null or empty thread list schedules no thread query, so onExecute returns an empty
			// list.
			if (threadsCmdResponse.getList() != null && threadsCmdResponse.getList().size() > 0) {
				pendingThreads.addAll(threadsCmdResponse.getList());
				loadNextThread();
			}
		} else if (command instanceof SelectMessagesInThreadDbCmd) {
			//noinspection unchecked
			AsyncDbHandler.CommonResponse<MailMessage, String> response1 = (AsyncDbHandler.CommonResponse<MailMessage, String>) response;
			// A null response or a missing list is skipped, but the next thread is still loaded,
			// so one failing thread does not end the chain.
			if (response1 != null && response1.getList() != null) {
				threadMails.addAll(response1.getList());
			}
			loadNextThread();
		}
		return response;
	}

	@Override
	protected Object onExecute() {
		// The inherited result is ignored; the sorted accumulated mails are returned instead.
		super.onExecute();
		sortThreadMails();
		return threadMails;
	}

	private void sortThreadMails() {
		// The comparator is keyed on the mailbox context's folder id.
		Collections.sort(threadMails, new UnreadFirstMailsComparator(getMailboxContext().getFolderId()));
	}

	private void loadNextThread() {
		if (!pendingThreads.isEmpty()) {
			// poll removes the head, so each thread is queried exactly once.
			final SelectMessagesInThreadDbCmd command = createThreadCommand(new SelectMessagesInThreadDbCmd.Params(context.getProfile().getLogin(),
					pendingThreads.poll().getMailThread().getId(), 20));
			addCommand(command);
		}
	}

	public Context getAppContext() {
		return appContext;
	}

	@NonNull
	protected abstract SelectMessagesInThreadDbCmd createThreadCommand(SelectMessagesInThreadDbCmd.Params params);

	public MailboxContext getMailboxContext() {
		return context;
	}
}
