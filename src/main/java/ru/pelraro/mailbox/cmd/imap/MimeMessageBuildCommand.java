/*
 * Builds the outgoing MimeMessage from SendMailParameters and the account credentials. The builder
 * gets the subject, the current time as sent date, the sender, HTML and plain text bodies, the TO,
 * CC and BCC recipients and the editor's loaded attachments. It finishes with an SMTP transport
 * created from the same credentials. A success wraps the message in a SizedImapMessage inside
 * CommandStatus.OK.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import java.io.IOException;
import java.util.Calendar;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Unit of work to build {@link javax.mail.internet.MimeMessage} from {@link SendMailParameters}
 */
class MimeMessageBuildCommand extends BaseCommand<SendMailParameters, CommandStatus<? extends MimeMessage>> {
	private final ImapAccountCredentials settings;
	private final Context context;

	public MimeMessageBuildCommand(ImapAccountCredentials settings, SendMailParameters parameters, Context context) {
		super(parameters);
		this.settings = settings;
		this.context = context;
	}

	@Override
	protected CommandStatus<? extends MimeMessage> onExecute() {
		return buildMessage();
	}

	protected CommandStatus<? extends MimeMessage> buildMessage() {
		CommandStatus<? extends MimeMessage> status;
		try {
			MimeMessage message = new MimeMessageBuilder()
					.setSubject(getParams().getSubject())
					.setSentDate(Calendar.getInstance().getTime())
					.setFrom(getParams().getFrom() != null ? getParams().getFrom() : settings.getLogin())
					.addText(MimeMessageBuilder.TextType.HTML, getParams().getMessageBodyHtml())
					.addText(MimeMessageBuilder.TextType.PLAIN, getParams().getMessageBodyPlain())
					.addRecipient(MimeMessageBuilder.RecipientType.TO, getParams().getTo())
					.addRecipient(MimeMessageBuilder.RecipientType.CC, getParams().getCc())
					.addRecipient(MimeMessageBuilder.RecipientType.BCC, getParams().getBcc())
					.addAttachments(getParams().getAttachmentsEditor().getLoadedAttachments())
					.build(ImapTransportType.SMTP.create(settings), context);
			status = new CommandStatus.OK<>(new SizedImapMessage(message));
		} catch (MessagingException | IOException e) {
			e.printStackTrace();
			status = new CommandStatus.ERROR<>();
		}
		return status;
	}
}
