/*
 * Appends a MIME message with the given flags to an IMAP folder once the inherited login steps
 * have produced a store, and passes upload progress on to its own observers. With a folder id, a
 * database lookup queued ahead of login resolves the folder's full name; with a folder name, no
 * lookup is queued. When the store is ready, the flag array becomes a Flags set and an append
 * command is queued, and that command's result becomes the group's result. The group passes itself
 * to the append command as its progress observer, and progress arriving through updateProgress has
 * its uploaded count halved before it is passed on.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.ProgressObservable;
import ru.pelraro.mailbox.cmd.ProgressObservableImpl;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentEvents.AttachmentProgress;
import ru.pelraro.mailbox.cmd.database.LoadFolderDirect;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class AppendMessageToFolderGroup extends ImapCommandGroup implements ProgressObserver, ProgressObservable<AttachmentProgress> {

    /**
     * Holds the observers registered through addObserver; every progress value sent through
     * dispatchAttachment goes to them.
     */
    private final ProgressObservable<AttachmentProgress> observers = new ProgressObservableImpl<AttachmentProgress>();

    @Override
    public void notifyObservers(AttachmentProgress o) {
        // Passes progress to the registered observers unchanged, unlike updateProgress, which
        // halves it first.
        AttachmentProgress progeress = (AttachmentProgress) o;
        dispatchAttachment(progeress);
    }

    @Override
    public void updateProgress(Object o) {
        // The cast throws ClassCastException if anything other than an AttachmentProgress arrives.
        AttachmentProgress progeress = (AttachmentProgress) o;
        reportHalfProgress(progeress);
    }

    private final MimeMessage message;
    private final Flags.Flag[] flags;
    private String folderName;

    public AppendMessageToFolderGroup(Context context, MailboxContext mailboxContext, long folderId, MimeMessage message, Flags.Flag[] flags) {
        super(context, mailboxContext);
        this.message = message;
        // The array is copied so later changes by the caller don't alter the flags applied; a null
        // array throws NullPointerException here.
        this.flags = Arrays.copyOf(flags, flags.length);
        AccountIdParams<Long> folderParam = new AccountIdParams<Long>(folderId, mailboxContext.getProfile().getLogin());
        // Queued at the front so the folder lookup runs before the login command added by the base
        // constructor; folderName stays null until this lookup succeeds.
        addCommandAtFront(new LoadFolderDirect(context, folderParam));
    }

    public AppendMessageToFolderGroup(Context context, MailboxContext mailboxContext, String folderName, MimeMessage message, Flags.Flag[] flags) {
        super(context, mailboxContext);
        this.message = message;
        this.flags = Arrays.copyOf(flags, flags.length);
        // No lookup is queued in this constructor, so the name is used on the server exactly as
        // given.
        this.folderName = folderName;
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> cmd) {
        T object = super.onExecuteCommand(cmd);
        if (cmd instanceof LoadFolderDirect) {
            AsyncDbHandler.CommonResponse<MailBoxFolder, ?> response = (AsyncDbHandler.CommonResponse<MailBoxFolder, ?>) object;
            // The requested id is read back from the command so that a missing folder can be
            // reported with it.
            final long id = ((LoadFolderDirect) cmd).getParams().getValue();
            // A null or failed response ends the group with an error that carries the response.
            if (response == null || response.isFailed()) {
                finishWithStatus(new CommandStatus.ERROR(response));
                return object;
            }

            if (response.getObj() != null) {
                MailBoxFolder folder = response.getObj();
                folderName = folder.getFullName();
                // A folder without a full name can't be addressed on the server, so the group ends
                // with a plain error.
                if (folderName == null) {
                    finishWithStatus(new CommandStatus.ERROR());
                }
            } else {
                // Routed through an overridable method so that subclasses can treat a missing
                // folder as something other than an error.
                onFolderMissing(id);
            }

        } else if (cmd instanceof ImapAppendMessageToFolderCommand) {
            setResult(object); // результат добавления сообщения - результат группы
        }
        return object;
    }

    protected void onFolderMissing(long id) {
        finishWithStatus(new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(id));
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        // An empty flag array gives an empty set, so the message is appended with no flags.
        Flags flags = new Flags();
        for (Flags.Flag flag : this.flags) {
            flags.add(flag);
        }
        ImapAppendMessageToFolderCommand.AppendParams params = new ImapAppendMessageToFolderCommand.AppendParams(message, folderName, flags);
        addCommand(new ImapAppendMessageToFolderCommand(params, store, this));
    }

    public MimeMessage getMessage() {
        return message;
    }

    public String getFolderName() {
        return folderName;
    }

    @Override
    public void addObserver(ProgressObserver observer) {
        observers.addObserver(observer);
    }

    @Override
    public void removeObserver(ProgressObserver observer) {
        observers.removeObserver(observer);
    }

    @Override
    public List<ProgressObserver<AttachmentProgress>> getObservers() {
        return observers.getObservers();
    }

    public void dispatchAttachment(AttachmentProgress p) {
        observers.notifyObservers(p);
    }

    public void reportHalfProgress(AttachmentProgress p) {
        // Only the uploaded count is halved and the total is kept: 800 of 1000 bytes is reported
        // as 400 of 1000, and integer division turns 801 into 400.
        AttachmentProgress progress = new AttachmentProgress(p.getBytesUploaded() / 2L, p.getFileName(), p.getTotalBytes());
        dispatchAttachment(progress);
    }
}
