/*
 * Declares the operations a mail backend supplies. Most methods build a BaseCommand or
 * CompositeCommand for the caller to run instead of doing the work, while logout and
 * isValidMessageId answer directly. All sending and draft operations share one shape, taking a
 * MailboxContext and SendMailParameters and returning a CompositeCommand. Actions on sets of
 * messages, such as move, spam marking and unsubscribe, take an array of message ids and return a
 * command whose result type is a CommandStatus.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.content.Context;

import java.io.OutputStream;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.AttachCommandResult;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.util.bitmapfun.upgrade.AvatarRecord;

public interface Transport {

    /**
     * Takes the folder id, an offset id and a limit next to the search criteria; only the command
     * is built here.
     */
    BaseCommand<?, ?> createSearchCommand(Context context, MailboxContext params, int folderId, int offsetId, int limit, MailboxSearch criteria);

    boolean logout(Context context, Account account);

    /**
     * Takes a ProgressObserver typed on AttachCommandResult.AttachItem, through which the built
     * command can report attachment progress.
     */
    BaseCommand<?, ?> createLoadAttachCmd(Context context, MailboxContext mailboxContext,
                                          String messageId, String attachId, AttachInformation attachInformation,
                                          ProgressObserver<AttachCommandResult.AttachItem> observer);

    BaseCommand<?, ?> createLoadFoldersCommand(Context context, MailboxContext params);

    /**
     * Unlike most factories here it takes no MailboxContext; the Long-keyed LoadMailsParams and
     * the RequestInitiator carry the request.
     */
    BaseCommand<?, ?> createLoadMessagesRequestCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator);

    BaseCommand<?, ? extends CommandStatus<?>> createMoveCommand(Context mContext, MailboxContext context, MailBoxFolder folder, String[] ids);

    /**
     * The eight send and draft factories share this parameter list, so a caller chooses among them
     * by the kind of message.
     */
    CompositeCommand createSendDraftCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters);

    CompositeCommand createSendNewMessageCommand(Context context,
                                                 MailboxContext contextWrapper, SendMailParameters parameters);

    CompositeCommand createReplySendMessageCommand(Context context, MailboxContext contextWrapper,
                                                   SendMailParameters parameters);

    CompositeCommand createSaveNewDraftCommand(Context context,
                                               MailboxContext contextWrapper, SendMailParameters parameters);

    CompositeCommand createReplyDraftMessageCommand(Context context, MailboxContext contextWrapper,
                                                    SendMailParameters parameters);

    CompositeCommand createSaveDraftCommand(Context context,
                                            MailboxContext contextWrapper, SendMailParameters parameters);

    CompositeCommand createForwardSendMessageCmd(Context context,
                                                 MailboxContext contextWrapper, SendMailParameters parameters);

    CompositeCommand createRedirectMessageCommand(Context context,
                                                  MailboxContext contextWrapper, SendMailParameters parameters);

    BaseCommand<?, ? extends CommandStatus<?>> createMarkSpamCommand(Context context,
                                                                     MailboxContext mailboxContext, String[] ids);

    boolean isValidMessageId(String messageId);

    BaseCommand<?, ? extends CommandStatus<?>> createMarkNoSpamCommand(Context context,
                                                                       MailboxContext mailboxContext, String[] ids);

    /**
     * Takes the folder id as a long, while createSearchCommand takes it as an int.
     */
    BaseCommand<?, ?> createClearFolderCommand(Context context,
                                               MailboxContext mailboxContext, long mFolderId);

    BaseCommand<?, ?> createLoadMessageContentCommand(Context context, MailboxContext context1, String messageId, boolean isAttachCountEnabled, RequestInitiator initiator);

    /**
     * Returns a list of commands rather than one, built from the same context and flag.
     */
    List<BaseCommand<?, ?>> createSyncChangesCommands(Context context, MailboxContext context1, boolean uncheckCheckedMessages);

    BaseCommand<?, ? extends CommandStatus<?>> createUnsubscribeCommand(Context context, MailboxContext context1, String[] ids);

    /**
     * The only factory typed to LoadPreviewCommand, and the only one given an OutputStream along
     * with the AvatarRecord.
     */
    LoadPreviewCommand createLoadPreviewCommand(Context context, MailboxContext mailboxContext, AvatarRecord record, OutputStream outputStream);
}
