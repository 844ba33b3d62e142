package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.AttachCommandResult;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MarkMailsCommand;
import ru.pelraro.mailbox.cmd.MarkNoSpamRequest;
import ru.pelraro.mailbox.cmd.MarkSpamRequest;
import ru.pelraro.mailbox.cmd.MoveMessagesToFoldersCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.SyncMovedThreadsCommand;
import ru.pelraro.mailbox.cmd.SyncThreadMarksCommand;
import ru.pelraro.mailbox.cmd.SyncUnsubscribeMessageCommand;
import ru.pelraro.mailbox.cmd.sendmessage.EditSendMessageCmd;
import ru.pelraro.mailbox.cmd.sendmessage.ForwardSendMessageCmd;
import ru.pelraro.mailbox.cmd.sendmessage.NewSendMessageCmd;
import ru.pelraro.mailbox.cmd.sendmessage.RedirectSendMessageCmd;
import ru.pelraro.mailbox.cmd.sendmessage.ReplySendMessageCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.cmd.server.CleanFolder;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LegacyMailMessageRequestCommand;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.LogoutUpdateSessionCommand;
import ru.pelraro.mailbox.cmd.server.MoveMessage;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SearchMailsRequestCommand;
import ru.pelraro.mailbox.cmd.server.SpamAbuse;
import ru.pelraro.mailbox.cmd.server.StreamPreviewCommand;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Transport;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.bitmapfun.upgrade.AvatarRecord;

/**
 * The transport of the accounts that use the mail server's web API (the default): it maps the
 * data manager's requests to the server commands of mailbox.cmd.server, as ImapTransport does for
 * IMAP. The local pending changes of messages and of threads are both pushed by it (threads are
 * an HTTP-only feature).
 */
public class HttpTransport implements Transport {

    /**
     * Messages per page of a folder's list when only the folder list is wanted.
     */
    static final int FOLDERS_ONLY_COUNT = 0;

    /**
     * The search is asked page by page: the page number, the messages per page, and the longest
     * snippet (0 for none).
     */
    @Override
    public BaseCommand<?, ?> createSearchCommand(Context context, MailboxContext mailboxContext, int page, int countOnPage,
                                                 int snippetLimit, MailboxSearch search) {
        return new SearchMailsRequestCommand(context,
                new SearchMailsRequestCommand.Params(mailboxContext, page, countOnPage, snippetLimit, search));
    }

    /**
     * Ends the account's web session on the server; the command runs in the background.
     */
    @Override
    public boolean logout(Context context, Account account) {
        RequestArbitor.from(context).execute4(new LogoutUpdateSessionCommand(context, new MailboxProfile(account.name)));
        return true;
    }

    /**
     * The attachment of the message from the given sender; progress goes to the observer.
     */
    @Override
    public BaseCommand<?, ?> createLoadAttachCmd(Context context, MailboxContext mailboxContext, String from, String messageId,
                                                 AttachInformation attach,
                                                 ProgressObserver<AttachCommandResult.AttachItem> observer) {
        AttachRequestCommand command = new AttachRequestCommand(context,
                new AttachRequestCommand.Params(mailboxContext, from, messageId, attach, true));
        if (observer != null) {
            command.addObserver(observer);
        }
        return command;
    }

    @Override
    public BaseCommand<?, ?> createLoadFoldersCommand(Context context, MailboxContext mailboxContext) {
        return new HttpLoadFoldersCommand(context, mailboxContext);
    }

    @Override
    public BaseCommand<?, ?> createLoadMessagesRequestCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        return new HttpFolderMessagesCommand(context, params);
    }

    /**
     * A target folder of -1 removes the messages.
     */
    @Override
    public BaseCommand<?, ? extends CommandStatus<?>> createMoveCommand(Context context, MailboxContext mailboxContext,
                                                                        MailBoxFolder folder, String[] ids) {
        return new MoveMessage(context, new MoveMessage.Params(mailboxContext, folder.getId(), ids));
    }

    @Override
    public CompositeCommand createSendDraftCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        return new EditSendMessageCmd(context, mailboxContext, parameters);
    }

    @Override
    public CompositeCommand createSendNewMessageCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        return new NewSendMessageCmd(context, mailboxContext, parameters);
    }

    @Override
    public CompositeCommand createReplySendMessageCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        return new ReplySendMessageCmd(context, mailboxContext, parameters);
    }

    /**
     * A draft is saved by the same request as a send, with the draft fields the parameters carry;
     * a new draft is made on the server first.
     */
    @Override
    public CompositeCommand createSaveNewDraftCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        return new NewSendMessageCmd(context, mailboxContext, parameters);
    }

    /**
     * The draft of a reply is a new draft; the answered message gets no replied flag for it.
     */
    @Override
    public CompositeCommand createReplyDraftMessageCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        return new NewSendMessageCmd(context, mailboxContext, parameters);
    }

    @Override
    public CompositeCommand createSaveDraftCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        return new EditSendMessageCmd(context, mailboxContext, parameters);
    }

    @Override
    public CompositeCommand createForwardSendMessageCmd(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        return new ForwardSendMessageCmd(context, mailboxContext, parameters);
    }

    @Override
    public CompositeCommand createRedirectMessageCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        return new RedirectSendMessageCmd(context, mailboxContext, parameters);
    }

    @Override
    public BaseCommand<?, ? extends CommandStatus<?>> createMarkSpamCommand(Context context, MailboxContext mailboxContext, String[] ids) {
        return new SpamAbuse(context, new SpamAbuse.Params(mailboxContext, ids));
    }

    /**
     * Message ids of the web API are plain server ids; the ids of IMAP messages have the form
     * "folder/uid/account" and are not valid here.
     */
    @Override
    public boolean isValidMessageId(String messageId) {
        return !TextUtils.isEmpty(messageId) && messageId.indexOf('/') < 0;
    }

    /**
     * The messages go back to the inbox, where the local step put them.
     */
    @Override
    public BaseCommand<?, ? extends CommandStatus<?>> createMarkNoSpamCommand(Context context, MailboxContext mailboxContext, String[] ids) {
        return new MoveMessage(context, new MoveMessage.Params(mailboxContext, MailBoxFolder.FOLDER_ID_INBOX, ids));
    }

    @Override
    public BaseCommand<?, ?> createClearFolderCommand(Context context, MailboxContext mailboxContext, long folderId) {
        return new CleanFolder(context, new CleanFolder.Params(mailboxContext, folderId));
    }

    @Override
    public BaseCommand<?, ?> createLoadMessageContentCommand(Context context, MailboxContext mailboxContext, String messageId,
                                                             boolean plainText, RequestInitiator initiator) {
        return new LegacyMailMessageRequestCommand(context,
                new LegacyMailMessageRequestCommand.Params(mailboxContext, messageId, plainText, initiator));
    }

    /**
     * Marks, spam, not spam, moves and unsubscriptions of messages, then the marks and moves of
     * threads.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<BaseCommand<?, ?>> createSyncChangesCommands(Context context, MailboxContext mailboxContext, boolean canRemove) {
        return Arrays.<BaseCommand<?, ?>>asList(
                new MarkMailsCommand(context, mailboxContext, canRemove),
                new MarkSpamRequest(context, mailboxContext, canRemove),
                new MarkNoSpamRequest(context, mailboxContext, canRemove),
                new MoveMessagesToFoldersCommand(context, mailboxContext, canRemove),
                new SyncUnsubscribeMessageCommand(context, mailboxContext, canRemove),
                new SyncThreadMarksCommand(context, mailboxContext),
                new SyncMovedThreadsCommand(context, mailboxContext));
    }

    /**
     * Unsubscribing moves the messages to spam locally; the server is told the same by a spam
     * report of them.
     */
    @Override
    public BaseCommand<?, ? extends CommandStatus<?>> createUnsubscribeCommand(Context context, MailboxContext mailboxContext, String[] ids) {
        return new SpamAbuse(context, new SpamAbuse.Params(mailboxContext, ids));
    }

    @Override
    public LoadPreviewCommand createLoadPreviewCommand(Context context, MailboxContext mailboxContext, AvatarRecord record,
                                                       OutputStream outputStream) {
        return new StreamPreviewCommand(outputStream, context,
                new LoadPreviewCommand.Params(mailboxContext, record.getUrl(), record.getEtag(), record.getMaxAge()));
    }
}
