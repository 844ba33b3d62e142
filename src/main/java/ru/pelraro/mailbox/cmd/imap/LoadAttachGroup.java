/*
 * Loads one attachment of a message. A simple command, queued ahead of login, gets the attachment
 * parameters; if it returns an AttachLoadResult, that result wrapped in OK ends the group and no
 * login or server load runs. Otherwise login proceeds, and once the store is ready a load command
 * carrying the caller's progress observer is queued, and its result becomes the group's result.
 * The same parameters object is exposed through getAttachParams.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.AttachCommandResult.AttachItem;
import ru.pelraro.mailbox.cmd.AttachCommandResult.AttachLoadResult;
import ru.pelraro.mailbox.cmd.AttachCommandResult.AttachRequest;
import ru.pelraro.mailbox.cmd.AttachCommandResult.AttachLoadParams;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailboxContext;

class LoadAttachGroup extends ImapCommandGroup implements AttachRequest {

    /**
     * Kept because the load command is built later, in onStoreReady, and needs the context.
     */
    private final Context context;
    private final MailboxContext mailboxContext;
    private final AttachParams attachParams;

    private final ProgressObserver<AttachItem> observer;

    public LoadAttachGroup(Context context, MailboxContext mailboxContext, String from, String msgId, Attach attach, ProgressObserver<AttachItem> attachObserver) {
        super(context, mailboxContext);
        this.context = context;
        this.mailboxContext = mailboxContext;
        observer = attachObserver;
        // The attachment's hash and full name are taken at construction time.
        attachParams = new AttachParams(from, msgId, attach.hashCode(), attach.getFullName(), attach);
        // Queued at the front so it runs before login and can make login unnecessary.
        addCommandAtFront(new ImapSimpleCommand(context, mailboxContext, attachParams));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> cmd) {
        T object = super.onExecuteCommand(cmd);
        if (cmd instanceof ImapSimpleCommand) {
            if (object instanceof AttachLoadResult) {
                setResult(new CommandStatus.OK<Object>(object));
                // Clearing the queue skips login and the server load entirely.
                removeAllCommands();
            }
        } else if (cmd instanceof ImapLoadAttachCommand) {
            setResult(object);
        }
        return object;
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);

        // Only the sender, message id and Attach object go to the server command; the stored hash
        // and file name are not passed on.
        ImapLoadAttachCommand.AttachParams params = new ImapLoadAttachCommand.AttachParams(attachParams.getFrom(), attachParams.getMsgId(), attachParams.getSourceAttach());
        ImapLoadAttachCommand command = new ImapLoadAttachCommand(context, mailboxContext, params, store);
        // The observer is attached to the load command, not the group, so progress comes straight
        // from that command.
        command.addObserver(observer);
        addCommand(command);
    }

    @Override
    public AttachLoadParams getAttachParams() {
        return attachParams;
    }

    /**
     * Immutable parameter holder; getAttach and getSourceAttach return the same object, the first
     * typed as AttachInformation.
     */
    private static class AttachParams implements AttachLoadParams {

        private final String from;
        private final String msgId;
        private final int attachHash;
        private final String fileName;
        private final Attach attach;

        private AttachParams(String from, String msgId, int attachHash, String fileName, Attach attach) {
            this.from = from;
            this.msgId = msgId;
            this.attachHash = attachHash;
            this.fileName = fileName;
            this.attach = attach;
        }

        @Override
        public String getFrom() {
            return from;
        }

        @Override
        public String getMsgId() {
            return msgId;
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public AttachInformation getAttach() {
            return getSourceAttach();
        }

        public Attach getSourceAttach() {
            return attach;
        }
    }
}
