/*
 * Implements Transport for IMAP accounts as a factory. Each create method returns the IMAP command
 * or command group for one mailbox operation, mostly passing its arguments straight through. Some
 * arguments go unused, such as fromFullMessage and the initiator when loading content, and the
 * limit in search. Redirect and unsubscribe throw. logout clears the stored password and the
 * session cache, then runs a bare command group for the account on the main thread.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.Locator;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.AttachCommandResult;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MarkNoSpamRequest;
import ru.pelraro.mailbox.cmd.MarkSpamRequest;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.MoveMessagesToFoldersCommand;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.StreamPreviewCommand;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Transport;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.bitmapfun.upgrade.AvatarRecord;

public class ImapTransport implements Transport {
	@Override
	public boolean isValidMessageId(String id) {
		// A new converter is created for every check.
		return new ImapValuesConverter().isValidMessageId(id);
	}

	@Override
	public BaseCommand<?, ?> createLoadFoldersCommand(Context context, MailboxContext mailboxContext) {
		return new LoadFoldersGroup(context, mailboxContext);
	}

	@Override
	public BaseCommand<?, ?> createLoadMessagesRequestCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
		return new ImapFolderMessagesCommand(context, params, initiator);
	}

	@Override
	public BaseCommand<?, ?> createLoadMessageContentCommand(Context context, MailboxContext mailboxContext, String messageId, boolean fromFullMessage, RequestInitiator initiator) {
		// fromFullMessage and initiator are not passed on; only the message id selects what is
		// loaded.
		return new LoadMessageForContentGroup(context, mailboxContext, messageId);
	}

	@Override
	public BaseCommand<?, ?> createLoadAttachCmd(Context context, MailboxContext mailboxContext, String messageId, String partId, AttachInformation info, ProgressObserver<AttachCommandResult.AttachItem> observer) {
		// info is cast to Attach, so any other AttachInformation raises ClassCastException.
		return new LoadAttachGroup(context, mailboxContext, messageId, partId, (Attach) info, observer);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<BaseCommand<?, ?>> createSyncChangesCommands(Context context, MailboxContext mailboxContext, boolean canRemove) {
		// The four sync commands are returned in this fixed order in a fixed-size list.
		return Arrays.asList(
				new MarkChangedMessagesGroup(context, mailboxContext),
				new MarkSpamRequest(context, mailboxContext, canRemove),
				new MarkNoSpamRequest(context, mailboxContext, canRemove),
				new MoveMessagesToFoldersCommand(context, mailboxContext, canRemove));
	}

	@Override
	public BaseCommand<?, ? extends CommandStatus<?>> createMoveCommand(Context context, MailboxContext mailboxContext, MailBoxFolder toFolder, String[] ids) {
		// A target folder id of -1 selects deletion through DeleteMessagesGroup; any other id
		// moves the messages. The raw casts let the two different command types share one return
		// type.
		return toFolder.getId().longValue() != -1L ? (BaseCommand) new ImapMoveAndRetraceCommand(context, mailboxContext, toFolder, ids) : (BaseCommand) new DeleteMessagesGroup(context, mailboxContext, ids);
	}

	@Override
	public BaseCommand<?, ? extends CommandStatus<?>> createMarkSpamCommand(Context context, MailboxContext mailboxContext, String[] ids) {
		// Marking as spam is served by LoadFolderCommand with the message ids.
		return (BaseCommand) new LoadFolderCommand(context, mailboxContext, ids);
	}

	@Override
	public BaseCommand<?, ? extends CommandStatus<?>> createMarkNoSpamCommand(Context context, MailboxContext mailboxContext, String[] ids) {
		// Marking as not spam is served by InboxCommandGroup with the message ids.
		return (BaseCommand) new InboxCommandGroup(context, mailboxContext, ids);
	}

	@Override
	public BaseCommand<?, ?> createClearFolderCommand(Context context, MailboxContext mailboxContext, long folderId) {
		return new ClearFolderGroup(context, mailboxContext, folderId);
	}

	@Override
	public CompositeCommand createSendNewMessageCommand(Context context, MailboxContext mailboxContext, SendMailParameters sendMailParameters) {
		// Sending a new message and sending a draft both use ImapSaveSentCommand.
		return new ImapSaveSentCommand(context, mailboxContext, sendMailParameters);
	}

	@Override
	public CompositeCommand createSaveDraftCommand(Context context, MailboxContext mailboxContext, SendMailParameters sendMailParameters) {
		// Saving an existing draft uses ImapAppendDraftCommand, while a new draft uses
		// ImapAppendCommand.
		return new ImapAppendDraftCommand(context, mailboxContext, sendMailParameters);
	}

	@Override
	public CompositeCommand createSaveNewDraftCommand(Context context, MailboxContext mailboxContext, SendMailParameters sendMailParameters) {
		return new ImapAppendCommand(context, mailboxContext, sendMailParameters);
	}

	@Override
	public CompositeCommand createForwardSendMessageCmd(Context context, MailboxContext mailboxContext, SendMailParameters params) {
		return new SendMailImapChainCommand(context, mailboxContext, params);
	}

	@Override
	public CompositeCommand createReplyDraftMessageCommand(Context context, MailboxContext accessor, SendMailParameters params) {
		return new ImapSaveDraftCommand(context, accessor, params);
	}

	@Override
	public CompositeCommand createReplySendMessageCommand(Context context, MailboxContext accessor, SendMailParameters params) {
		return new ImapAppendSentCommand(context, accessor, params);
	}

	@Override
	public CompositeCommand createRedirectMessageCommand(Context context, MailboxContext accessor,
			SendMailParameters params) {
		// Always throws, so callers must not request a redirect for an IMAP account.
		throw new RuntimeException("Not supported for IMAP");
	}

	@Override
	public CompositeCommand createSendDraftCommand(final Context context, final MailboxContext accessor, SendMailParameters params) {
		return new ImapSaveSentCommand(context, accessor, params);
	}

	@Override
	public BaseCommand<?, ? extends CommandStatus<?>> createUnsubscribeCommand(Context context, MailboxContext mailboxContext, String[] ids) {
        throw new RuntimeException("Not supported for IMAP");
    }

	@Override
	public BaseCommand<?, ?> createSearchCommand(Context context, MailboxContext mailboxContext, int begin, int end, int limit, MailboxSearch mailboxSearch) {
    	// limit is not passed on; only the begin and end range reach the search.
    	return new ImapSearchPipelineCommand(context, mailboxContext, begin, end, mailboxSearch);
    }

	@Override
	public LoadPreviewCommand createLoadPreviewCommand(Context context, MailboxContext mailboxContext, AvatarRecord record, OutputStream outputStream) {
		// The preview is streamed into the caller's stream, using the record's URL, etag and max
		// age.
		return new StreamPreviewCommand(outputStream, context, new LoadPreviewCommand.Params(mailboxContext, record.getUrl(), record.getEtag(), record.getMaxAge()));
	}

	@Override
	public boolean logout(final Context context, final Account account) {
		// The stored password is cleared before the session cache logs out.
		Authenticator.getInstance(context).setPassword(account, null);
		final RequestArbitor arbitor = Locator.from(context).locate(RequestArbitor.class);
		arbitor.getController(ImapSessionCacheController.class).logout();
		// Posted to the main looper, so the command group runs later on the main thread, after
		// logout has returned.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A fresh context is built from the account name alone.
				BaseMailboxContext mailboxContext = new BaseMailboxContext(new MailboxProfile(account.name));
				arbitor.execute4(new ImapCommandGroup(context, mailboxContext));
			}
		});
		// Returns true whether or not the queued command later succeeds.
		return true;
	}

}
