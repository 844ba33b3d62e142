package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.attachments.AttachmentEvents;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.BounceMessageCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.SendMessageCommand;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Sends one message over the mail server's web API. Attachments, when the message has them, are
 * uploaded into the message's bundle first and the message is sent once every upload succeeded;
 * after a successful send the message it answers or forwards gets its flag locally. The result is
 * the status of the failed step, or of the send.
 */
@LogConfig(logLevel = Level.D, logTag = "SendMessageCmd")
public class SendMessageCmd extends AvatarChangeResult {

    protected final SendMailParameters mParameters;

    private BaseCommand<?, ?> mAttachmentsCommand;
    private BaseCommand<?, ?> mUploadCommand;
    private BaseCommand<?, ?> mSendCommand;

    public SendMessageCmd(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext);
        mParameters = parameters;
        prepareSending();
    }

    protected void prepareSending() {
        sendMessage();
    }

    /**
     * Uploads the attachments, then sends.
     */
    protected void prepareSendingWithAttachments() {
        mAttachmentsCommand = createAttachmentsProvider();
        if (mAttachmentsCommand == null) {
            addSendCommand();
        } else {
            addCommand(mAttachmentsCommand);
        }
    }

    protected void sendMessage() {
        addSendCommand();
    }

    /**
     * Sends, after uploading the attachments added to the message when no step has yet.
     */
    private void addSendCommand() {
        if (mUploadCommand == null) {
            mUploadCommand = createUploadCommand();
            if (mUploadCommand != null) {
                addCommand(mUploadCommand);
                return;
            }
        }
        mSendCommand = new SendMessageCommand(mContext, mParameters);
        addCommand(mSendCommand);
    }

    /**
     * A message that needs its bundle on the server first (a new draft): its attachments go up,
     * then it is sent.
     */
    protected void sendWithNewDraft() {
        prepareSendingWithAttachments();
    }

    protected void addRedirectCommand() {
        mSendCommand = new BounceMessageCommand(mContext, mParameters);
        addCommand(mSendCommand);
    }

    /**
     * The command that puts the message's attachments on the server: an upload of each attachment
     * added to the message, reporting progress to the parameters' listener; null when none was
     * added.
     */
    protected BaseCommand createAttachmentsProvider() {
        mUploadCommand = createUploadCommand();
        return mUploadCommand;
    }

    /**
     * The uploads go into the message's bundle on the server, which the send names by the same id.
     */
    @Nullable
    private BaseCommand<?, ?> createUploadCommand() {
        if (mParameters.getAttachmentsEditor() == null || mParameters.getAttachmentsEditor().getAddedAttachments().isEmpty()) {
            return null;
        }
        List<MailAttacheEntry> attaches = new ArrayList<MailAttacheEntry>(mParameters.getAttachmentsEditor().getAddedAttachments());
        return new AttachmentEvents(mContext, getMailboxContext(), mParameters.getMBundleMessageId(), attaches,
                mParameters.getProgressListener()) {
        };
    }

    /**
     * The local flag to set on the answered or forwarded message once the message is sent; none
     * for a new message.
     */
    @Nullable
    AbstractDaoCommand<AccountIdParams<String>, MailMessage, String> createSetFlagCommand(SendMailParameters parameters) {
        return null;
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command == mAttachmentsCommand || command == mUploadCommand) {
            if (result instanceof CommandStatus.OK && !isCancelled()) {
                addSendCommand();
            } else {
                setResult(result);
            }
        } else if (command == mSendCommand || command instanceof BounceMessageCommand) {
            setResult(result);
            if (result instanceof CommandStatus.OK) {
                AbstractDaoCommand<AccountIdParams<String>, MailMessage, String> flagCommand = createSetFlagCommand(mParameters);
                if (flagCommand != null) {
                    addCommand(flagCommand);
                }
            }
        }
        return result;
    }
}
