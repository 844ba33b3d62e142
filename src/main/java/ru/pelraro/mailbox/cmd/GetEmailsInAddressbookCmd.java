/*
 * Runs one database query that finds addressbook emails for a set of mails or threads, and reports
 * the wait to progress observers. The two factory methods choose the query by the kind of ids.
 * onExecuteCommand keeps the returned email set only when the response is valid.
 * getResultFromFuture waits up to one second and only then announces NEED_SHOW_PROGRESS and waits
 * on through the base implementation, so quick queries never ask for a progress indicator.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.GetEmailsInAddressbookBase;
import ru.pelraro.mailbox.cmd.database.GetEmailsInAddressbookByMailIds;
import ru.pelraro.mailbox.cmd.database.GetEmailsInAddressbookByThreadsIds;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "GetEmailsInAddressbookCmd", logLevel = Level.D)
public class GetEmailsInAddressbookCmd extends AvatarChangeResult implements ProgressObservable {

	public enum ProgressData {
		STARTED, NEED_SHOW_PROGRESS, FINISH
	}

	/**
	 * The set starts empty and is replaced whole, so callers see an empty set when the query
	 * fails.
	 */
	private Set<String> emails = new HashSet<String>();
	/**
	 * The copy-on-write list lets observers be added or removed while a notification loop runs;
	 * each loop sees a snapshot.
	 */
	private final CopyOnWriteArrayList<ProgressObserver<ProgressData>> observers = new CopyOnWriteArrayList<ProgressObserver<ProgressData>>();

	@Override
	public void notifyObservers(Object o) {
		// A non-ProgressData argument fails with ClassCastException.
		notifyProgress((ProgressData) o);
	}

	GetEmailsInAddressbookCmd(Context context, MailboxContext mailboxContext, ProgressObserver<ProgressData> observer,
							  GetEmailsInAddressbookBase cmd) {
		super(context, mailboxContext);
		// A null observer is accepted here and skipped by notifyProgress.
		addObserver(observer);
		addCommand(cmd);

	}

	public static GetEmailsInAddressbookCmd createForMails(final Context context,
															final MailboxContext mailboxContext,
															final ProgressObserver<ProgressData> observer,
															final String[] mailIds) {
		GetEmailsInAddressbookByMailIds command = new GetEmailsInAddressbookByMailIds(context,
				new GetEmailsInAddressbookBase.Params(mailboxContext.getProfile().getLogin(), mailIds));
		return new GetEmailsInAddressbookCmd(context, mailboxContext, observer, command);
	}

	public static GetEmailsInAddressbookCmd createForThreads(final Context context,
															  final MailboxContext mailboxContext,
															  final ProgressObserver<ProgressData> observer,
															  final String[] threadIds) {
		GetEmailsInAddressbookByThreadsIds command = new GetEmailsInAddressbookByThreadsIds(context,
				new GetEmailsInAddressbookByThreadsIds.Params(mailboxContext.getProfile().getLogin(),
						mailboxContext.getFolderId(),
						threadIds));
		return new GetEmailsInAddressbookCmd(context, mailboxContext, observer, command);
	}

	public Set<String> getEmails() {
		return emails;
	}

	@Override
	@CheckForNull
	@Nullable
	protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
		T response = super.onExecuteCommand(command);
		if (command instanceof GetEmailsInAddressbookBase) {
			AsyncDbHandler.CommonResponse commonResponse = (AsyncDbHandler.CommonResponse) response;
			if (commonResponse != null && isResponseValid(commonResponse)) {
				emails = (Set<String>) commonResponse.getObj();
			}
		}
		return response;
	}

	private boolean isResponseValid(AsyncDbHandler.CommonResponse commonResponse) {
		return commonResponse.getObj() != null && !commonResponse.isFailed();
	}

	@Nullable
	@CheckForNull
	@Override
	protected <T> T getResultFromFuture(Future<T> future) {
		// None of the handlers rethrows, so FINISH follows STARTED on these paths. An error or
		// cancel records a status, drops the queued commands and returns null.
		T result = null;
		notifyProgress(ProgressData.STARTED);
		try {
			result = future.get(1, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
			setResult(new CommandStatus.ERROR(e));
			removeAllCommands();
		} catch (CancellationException e) {
			e.printStackTrace();
			setResult(new CommandStatus.CANCELLED());
			removeAllCommands();
		} catch (TimeoutException e) {
			// the result takes longer than a second, so progress should be shown
			notifyProgress(ProgressData.NEED_SHOW_PROGRESS);
			result = super.getResultFromFuture(future);
		}
		notifyProgress(ProgressData.FINISH);
		return result;
	}

	@Override
	public void addObserver(ProgressObserver observer) {
		observers.add(observer);
	}

	@Override
	public void removeObserver(ProgressObserver observer) {
		observers.remove(observer);
	}

	@Override
	public List<ProgressObserver<ProgressData>> getObservers() {
		return observers;
	}

	public void notifyProgress(ProgressData progressData) {
		for (ProgressObserver<ProgressData> observer : observers) {
			// Null entries, possible through the constructor, are skipped.
			if (observer != null) {
				observer.updateProgress(progressData);
			}
		}
	}
}
