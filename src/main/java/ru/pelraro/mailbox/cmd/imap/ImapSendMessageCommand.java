/*
 * Sends a MIME message through JavaMail's Transport using the login and password from the
 * credentials. The message is wrapped in an ObservableImapMessage before sending. Every observer
 * call on this command is forwarded to that wrapper, so observers register on the object actually
 * passed to the transport.
 */
package ru.pelraro.mailbox.cmd.imap;

import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.ProgressObservable;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentEvents;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

@ExecutionPool(pool = "IMAP")
class ImapSendMessageCommand extends BaseCommand<MimeMessage, CommandStatus<AppsFlyerParams>> implements ProgressObservable<AttachmentEvents.AttachmentProgress> {


    /**
     * Only the login and password are read here; host and port come from the session the message
     * was created with.
     */
    private final ImapAccountCredentials params;
    private final ObservableImapMessage observableMessage;

    @Override
    public void notifyObservers(AttachmentEvents.AttachmentProgress event) {
        dispatchAttach(event);
    }

    public ImapSendMessageCommand(MimeMessage message, ImapAccountCredentials params) {
        super(message);
        this.params = params;
        // Wrapped once at construction; the wrapper, not the original message, is what gets sent.
        observableMessage = new ObservableImapMessage(message);
    }

    @Override
    protected CommandStatus<AppsFlyerParams> onExecute() {
        return sendMessage();
    }

    protected CommandStatus<AppsFlyerParams> sendMessage() {
        try {
            // Transport.send connects, sends to all recipients and closes the connection within
            // this one call.
            Transport.send(observableMessage, params.getLogin(), params.getPassword());
            return new CommandStatus.OK<AppsFlyerParams>(new AppsFlyerParams());
        } catch (MessagingException e) {
            // Every MessagingException collapses into a bare ERROR status, and the exception
            // detail is not kept.
            return new CommandStatus.ERROR<AppsFlyerParams>();
        }
    }

    @Override
    public void addObserver(ProgressObserver<AttachmentEvents.AttachmentProgress> observer) {
        observableMessage.addObserver(observer);
    }

    @Override
    public void removeObserver(ProgressObserver<AttachmentEvents.AttachmentProgress> observer) {
        observableMessage.removeObserver(observer);
    }

    @Override
    public List<ProgressObserver<AttachmentEvents.AttachmentProgress>> getObservers() {
        return observableMessage.getObservers();
    }

    public void dispatchAttach(AttachmentEvents.AttachmentProgress attachProgress) {
        // Events pushed through notifyObservers arrive here and are handed to the wrapper's
        // publishAttachment.
        observableMessage.publishAttachment(attachProgress);
    }
}
