/*
 * Returns an attachment result only when the FileReceiver built for these params already reports a
 * prefetched file. onExecute itself only checks hasPrefetchedFile and wraps getFile.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import ru.pelraro.mailbox.cmd.AttachCommandResult;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.FileReceiver;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * IMAP download file implementation. Uses {@link FileReceiver} as downloader.
 * If no file was prefetched, then returns null.
 */
@ExecutionPool(pool = "IMAP")
class ImapSimpleCommand extends BaseCommand<AttachCommandResult.AttachLoadParams, AttachCommandResult.AttachLoadResult> {
	private final FileReceiver archive;

	public ImapSimpleCommand(Context context,  MailboxContext mailbox, AttachCommandResult.AttachLoadParams params) {
		super(params);
		archive = new FileReceiver(context, mailbox, params);
	}

	@Override
	protected AttachCommandResult.AttachLoadResult onExecute() {
		return createResult();
	}

	/**
	 * Null when hasPrefetchedFile is false, so callers must handle a missing result.
	 */
	protected AttachCommandResult.AttachLoadResult createResult() {
		return archive.hasPrefetchedFile() ? new AttachCommandResult.AttachLoadResult(archive.getFile()) : null;
	}
}
