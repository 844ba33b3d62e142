/*
 * Downloads a message's attachments to local files and reports them as local attachment entries.
 * The constructor first queues a database select of the message, and its result supplies the
 * sender used in every download request. When the IMAP store is ready, one load command per
 * attachment is queued, each observed by this group, and onExecuteCommand routes every finished
 * command to a matching handler. Download progress is relayed to this group's own observers. The
 * collected list becomes the result once the most recently created load command succeeds.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.AttachCommandResult;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.ProgressObservable;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.ProgressObservableImpl;
import ru.pelraro.mailbox.cmd.attachments.AttachmentEvents;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailAttacheEntryVirtual;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapLoadAttachmentsCommand extends ImapCommandGroup
    implements ProgressObserver<AttachCommandResult.AttachItem>, ProgressObservable<AttachmentEvents.AttachmentProgress> {
    private final List<MailAttacheEntryVirtual> attaches;
    private final Context context;
    private final MailboxContext mailboxContext;
    private final ImapValuesConverter converter = new ImapValuesConverter();
    /**
     * Filled in the order successful downloads finish, and handed out as the result list itself
     * rather than a copy.
     */
    private final List<MailAttacheEntry> loadedAttaches = new ArrayList<MailAttacheEntry>();
    /**
     * Assigned, not added to, after each successful download: it takes that attachment's declared
     * size and serves as the base of later progress events.
     */
    private long totalSize;
    private final ProgressObservable<AttachmentEvents.AttachmentProgress> observers =
            new ProgressObservableImpl<AttachmentEvents.AttachmentProgress>();
    /**
     * Sender taken from the selected message content; null until the select command succeeds.
     */
    private String from;
    /**
     * Always holds the most recently created load command; that command's success is what sets the
     * final result.
     */
    private BaseCommand<?,?> loadCommand;
    private Map<BaseCommand<?,?>, MailAttacheEntryVirtual> attachByCommand =
            new HashMap<BaseCommand<?, ?>, MailAttacheEntryVirtual>();
    /**
     * Name of the attachment whose load command is currently executing; it is attached to each
     * progress event.
     */
    private String attachName;

    @Override
    public void notifyObservers(AttachmentEvents.AttachmentProgress event) {
        notifyAttachObservers(event);
    }

    @Override
    public void updateProgress(AttachCommandResult.AttachItem event) {
        // Called by each load command this group observes; it turns the item into an attachment
        // progress event.
        reportProgress(event);
    }

    public ImapLoadAttachmentsCommand(Context context, MailboxContext mailboxContext,
            List<MailAttacheEntryVirtual> attaches, String messageId) {
        super(context, mailboxContext);
        this.context = context;
        this.mailboxContext = mailboxContext;
        this.attaches = attaches;
        final String login = this.mailboxContext.getProfile().getLogin();
        // With no message id or nothing to load, the group runs no commands and finishes
        // immediately with an empty list.
        if (messageId == null || attaches.isEmpty()) {
            this.removeAllCommands();
            setResult(new CommandStatus.OK<List<MailAttacheEntry>>(Collections.<MailAttacheEntry>emptyList()));
        } else {
            // Queued at the front so the sender lookup comes before any download command added
            // later.
            this.addCommandAtFront(new SelectMailContent(context, new SelectMailContent.Params(messageId, login)));
        }
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        // Creates one load command per requested attachment, in list order.
        for (MailAttacheEntryVirtual attach : attaches) {
            addCommand(createLoadCommand(attach, store));
        }
    }

    private BaseCommand<?, ?> createLoadCommand(MailAttacheEntryVirtual attach, IMAPStore store) {
        // The attachment id encodes the message part. Its source key is re-formatted into the
        // message id that the load command expects.
        ImapMessageSelection partId = converter.parsePartId(attach.getId());
        final FolderAccountKey key = partId.getSource();
        // The current value of from is copied into the params here, so a later change to the field
        // does not reach commands already created.
        final ImapLoadAttachCommand.AttachParams params =
                new ImapLoadAttachCommand.AttachParams(
                        from, converter.formatMessageId(key), attach.getAttach());
        ImapLoadAttachCommand loadAttachCommand = new ImapLoadAttachCommand(context, mailboxContext,
                params, store);
        loadAttachCommand.addObserver(this);
        // Overwritten on every call, so after the loop in onStoreReady it points at the last
        // attachment's command.
        loadCommand = loadAttachCommand;
        attachByCommand.put(loadCommand, attach);
        return loadAttachCommand;
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        if (command instanceof ImapLoadAttachCommand) {
            // Set before the command runs, so progress events emitted during its execution carry
            // this attachment's name.
            attachName = attachByCommand.get(command).getAttach().getFullName();
        }
        // The superclass runs the command. Its raw result is then inspected according to the
        // command's type and returned unchanged.
        Object result = super.onExecuteCommand(command);
        if (command instanceof SelectMailContent) {
            AsyncDbHandler.CommonResponse<MailMessageContent, Integer> response =
                    (AsyncDbHandler.CommonResponse<MailMessageContent, Integer>) result;
            handleSelectResult(result, response);
        } else if (command instanceof ImapLoadAttachCommand) {
            final CommandStatus<AttachCommandResult.AttachLoadResult> loadResult = (CommandStatus<AttachCommandResult.AttachLoadResult>) result;
            handleAttachResult(command, result, loadResult);
        }
        return (T) result;
    }

    private void handleAttachResult(BaseCommand<?, ?> command, Object result, CommandStatus<AttachCommandResult.AttachLoadResult> loadResult) {
        // On success the downloaded file becomes a local entry carrying the file length, the
        // attachment's full name, the absolute path, the file URI and the content id.
        if (result instanceof CommandStatus.OK) {
            final File file = loadResult.getData().getFile();
            final MailAttacheEntryVirtual attach = attachByCommand.get(command);
            final MailAttacheEntryLocalFile entryLocalFile =
                    new MailAttacheEntryLocalFile(file.length(),
                            attach.getAttach().getFullName(),
                            file.getAbsolutePath(), file.toURI().toString(),
                            attach.getCid());
            loadedAttaches.add(entryLocalFile);
            totalSize = ((ImapLoadAttachCommand.AttachParams) ((ImapLoadAttachCommand) command).getParams()).getAttach().getFileSizeInBytes();
            // Only the last created command publishes the result; earlier successes just add to
            // the list.
            if (command == loadCommand) {
                setResult(new CommandStatus.OK<List<MailAttacheEntry>>(loadedAttaches));
            }
        } else {
            // Any non-OK status from a download ends the whole group with that same status.
            finishWithStatus(loadResult);
        }
    }

    private <T> void handleSelectResult(T result, AsyncDbHandler.CommonResponse<MailMessageContent, Integer> response) {
        // A null response, a failed response or a missing item each end the group with an ERROR
        // status that wraps the raw result.
        if (response == null || response.isFailed() || response.getItem() == null) {
            finishWithStatus(new CommandStatus.ERROR<T>(result));
        } else {
            from = response.getItem().getFrom();
        }
    }

    @Override
    public void addObserver(ProgressObserver<AttachmentEvents.AttachmentProgress> observer) {
        observers.addObserver(observer);
    }

    @Override
    public void removeObserver(ProgressObserver<AttachmentEvents.AttachmentProgress> observer) {
        observers.removeObserver(observer);
    }

    @Override
    public List<ProgressObserver<AttachmentEvents.AttachmentProgress>> getObservers() {
        return observers.getObservers();
    }

    public void notifyAttachObservers(AttachmentEvents.AttachmentProgress attachmentProgress) {
        observers.notifyObservers(attachmentProgress);
    }

    public void reportProgress(AttachCommandResult.AttachItem event) {
        // Example: with totalSize at 1000 and an item size of 200, observers receive 1200 together
        // with the current attachment name.
        notifyAttachObservers(new AttachmentEvents.AttachmentProgress(totalSize + event.getSize(),
                attachName));
    }

}
