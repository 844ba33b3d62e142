/*
 * Collects sender, subject, date, recipients, text bodies and attachments through chained setters,
 * and assembles them into a JavaMail MimeMessage in build. The body is always multipart/mixed. Its
 * first part holds the text, wrapped in multipart/related with the inline attachments when any
 * exist, and regular attachments follow as further parts. The text itself is a single part when
 * one text type is set, and multipart/alternative otherwise. The setters only store values;
 * nothing is checked until build.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.util.email.AddressParser;
import ru.pelraro.util.email.EmailAddress;

class MimeMessageBuilder {

	private String from;

	private String subject;

	/**
	 * Holds one address string per type; a later addRecipient for the same type replaces the
	 * earlier one.
	 */
	private final Map<RecipientType, String> recipients = new HashMap<RecipientType, String>();

	/**
	 * The EnumMap keeps PLAIN before HTML, so the alternative part lists plain text first.
	 */
	private final Map<TextType, String> textsByType = new EnumMap<TextType, String>(TextType.class);

	private final List<MailAttacheEntry> attachments = new ArrayList<MailAttacheEntry>();

	/**
	 * Attachments with a content id, embedded next to the text instead of being listed as files.
	 */
	private final List<MailAttacheEntry> inlineAttachments = new ArrayList<MailAttacheEntry>();

	private Date sentDate;

	// ------------------------------------------------------------------------
	// Public API
	// ------------------------------------------------------------------------
	public enum RecipientType {
		TO(Message.RecipientType.TO), CC(Message.RecipientType.CC), BCC(Message.RecipientType.BCC);

		private final Message.RecipientType mWrappedType;

		RecipientType(Message.RecipientType recipientType) {
			mWrappedType = recipientType;
		}
	}

	public enum TextType {
		/**
		 * The subtypes come from MimeType and are passed to setText as the text subtype.
		 */
		PLAIN(MimeType.TEXT_PLAIN.getSubtype()), HTML(MimeType.TEXT_HTML.getSubtype());

		private final String mMimeSubType;

		TextType(String mimeSubType) {
			mMimeSubType = mimeSubType;
		}
	}

	public MimeMessageBuilder setFrom(String from) {
		this.from = from;
		return this;
	}

	public MimeMessageBuilder setSubject(String subject) {
		this.subject = subject;
		return this;
	}

	public MimeMessageBuilder addText(TextType type, String text) {
		// Empty or null text is ignored, and a second text of the same type replaces the first.
		if (!TextUtils.isEmpty(text)) {
			textsByType.put(type, text);
		}
		return this;
	}

	public MimeMessageBuilder addRecipient(RecipientType type, String recipients) {
		if (!TextUtils.isEmpty(recipients)) {
			this.recipients.put(type, recipients);
		}
		return this;
	}

	public MimeMessageBuilder setSentDate(Date sentDate) {
		this.sentDate = sentDate;
		return this;
	}

	public MimeMessageBuilder addAttachments(List<MailAttacheEntry> attachments) {
		for (MailAttacheEntry entry : attachments) {
			// The content id alone decides placement: any non-null cid makes the entry inline.
			if (entry.getCid() != null) {
				inlineAttachments.add(entry);
			} else {
				this.attachments.add(entry);
			}
		}
		return this;
	}

	public MimeMessage build(Session session, Context context) throws MessagingException {
		// Fails with IllegalStateException when the sender is empty or no text was added; subject,
		// date and recipients are optional.
		requireValue("from", this.from);
		requireNonEmpty("texts", this.textsByType);
		MimeMessage message = new MimeMessage(session);
		applyFrom(message);
		applySubject(message);
		applySentDate(message);
		applyRecipients(message);
		message.setContent(buildMixedPart(context));
		return message;
	}

	// ------------------------------------------------------------------------
	// Internals
	// ------------------------------------------------------------------------

	private void applyFrom(MimeMessage message) throws MessagingException {
		message.setFrom(this.from);
	}

	private void applySubject(MimeMessage message) throws MessagingException {
		message.setSubject(this.subject);
	}

	private void applySentDate(MimeMessage message) throws MessagingException {
		if (this.sentDate != null) {
			message.setSentDate(this.sentDate);
		}
	}

	private void applyRecipients(MimeMessage message) throws MessagingException {
		for (Map.Entry<RecipientType, String> entry : recipients.entrySet()) {
			message.addRecipients(entry.getKey().mWrappedType, parseAddresses(entry.getValue()));
		}
	}

	@NonNull
	private MimeMultipart buildMixedPart(Context context) throws MessagingException {
		MimeMultipart mixedPart = new MimeMultipart();
		// The text or related part goes first in the mixed part, ahead of the regular attachments.
		mixedPart.addBodyPart(buildRelatedPart(context));
		for (MailAttacheEntry attachment : attachments) {
			mixedPart.addBodyPart(buildAttachmentPart(context, attachment, "attachment"));
		}
		return mixedPart;
	}

	private MimeBodyPart buildRelatedPart(Context context) throws MessagingException {
		MimeBodyPart relatedPart;
		if (inlineAttachments.isEmpty()) {
			relatedPart = buildTextPart();
		} else {
			MimeMultipart multipart = new MimeMultipart(MimeType.MULTIPART_RELATED.getSubtype());
			multipart.addBodyPart(buildTextPart());
			for (MailAttacheEntry attachment : inlineAttachments) {
				multipart.addBodyPart(buildAttachmentPart(context, attachment, "inline"));
			}
			relatedPart = new MimeBodyPart();
			relatedPart.setContent(multipart);
		}
		return relatedPart;
	}

	@NonNull
	private MimeBodyPart buildTextPart() throws MessagingException {
		MimeBodyPart textPart = new MimeBodyPart();
		// Plain text alone yields one text/plain part; plain text and HTML together yield a
		// multipart/alternative with one part each.
		if (textsByType.size() == 1) {
			Map.Entry<TextType, String> entry = textsByType.entrySet().iterator().next();
			// A null charset leaves the choice of charset to JavaMail.
			textPart.setText(entry.getValue(), null, entry.getKey().mMimeSubType);
		} else {
			MimeMultipart alternativeMultipart = new MimeMultipart(MimeType.MULTIPART_ALTERNATIVE.getSubtype());
			for (Map.Entry<TextType, String> entry : textsByType.entrySet()) {
				MimeBodyPart bodyPart = new MimeBodyPart();
				bodyPart.setText(entry.getValue(), null, entry.getKey().mMimeSubType);
				alternativeMultipart.addBodyPart(bodyPart);
			}
			textPart.setContent(alternativeMultipart);
		}
		return textPart;
	}

	@NonNull
	private MimeBodyPart buildAttachmentPart(Context context, MailAttacheEntry attachment, String disposition) throws MessagingException {
		MimeBodyPart bodyPart = new MimeBodyPart();
		// The attachment bytes are read through an AttachmentDataSource built from the entry and
		// the context.
		bodyPart.setDataHandler(new DataHandler(new AttachmentDataSource(attachment, context)));
		bodyPart.setFileName(attachment.getDisplayName());
		bodyPart.setDisposition(disposition);
		// Inline parts carry their id here; regular attachments reach this line only with a null
		// cid, because addAttachments split them that way.
		bodyPart.setContentID(attachment.getCid());
		return bodyPart;
	}

	@NonNull
	private InternetAddress[] parseAddresses(String emails) throws AddressException {
		List<InternetAddress> mailAddresses = new ArrayList<InternetAddress>();
		for (EmailAddress address : AddressParser.parse(emails)) {
			// Names and comments that are not pure US-ASCII are dropped before the address is
			// rebuilt from its string form, so only ASCII display text reaches InternetAddress.
			CharsetEncoder newEncoder = Charset.forName("US-ASCII").newEncoder();
			if (!newEncoder.canEncode(address.getName())) {
				address.setName(null);
			}
			if (!newEncoder.canEncode(address.getComment())) {
				address.setComment(null);
			}
			mailAddresses.add(new InternetAddress(address.toString()));
		}
		return mailAddresses.toArray(new InternetAddress[mailAddresses.size()]);
	}

	private void requireValue(String name, String value) {
		if (TextUtils.isEmpty(value)) {
			throw new IllegalStateException("Value '"+name+"' must be set");
		}
	}

	private void requireNonEmpty(String name, Map<?, ?> value) {
		if (value.isEmpty()) {
			throw new IllegalStateException("Map of " + name + " must be not empty");
		}
	}
}
