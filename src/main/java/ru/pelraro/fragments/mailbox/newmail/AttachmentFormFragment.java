/*
 * Shows a compose form prefilled from the NewMailParameters stored in the arguments. readArguments
 * parses the To, Cc and Bcc string arrays into address arrays and copies the attachments, body and
 * subject into fields. initForm then fills the form and adds those attachments to the attachments
 * editor. Initial focus goes to the recipient view when there is no To address, and to the subject
 * otherwise.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.email.AddressParser;
import ru.pelraro.util.email.EmailAddress;

public class AttachmentFormFragment extends NewMailFragment {

	private ArrayList<MailAttacheEntry> attachments;

	public static AttachmentFormFragment newInstance(NewMailParameters mailParameters) {
		final AttachmentFormFragment afm = new AttachmentFormFragment();
		afm.setArguments(BaseMailFragment.createArguments(mailParameters, SelectMailContent.ContentType.HTML,
				SelectMailContent.ContentType.PLAIN_TEXT));
		return afm;
	}

	@Override
	protected void initForm(Bundle savedInstanceState) {
		fillForm();
	}

	/**
	 * Joins the entries with a trailing comma each before one parse, e.g. {"a@x", "b@y"} becomes
	 * "a@x,b@y,". A null or empty array yields null rather than an empty array, and the getters
	 * below map that null to "".
	 */
	public static EmailAddress[] toRecipients(String[] toString) {
		EmailAddress[] toRecipients = null;
		if (toString != null && toString.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (String s : toString) {
				sb.append(s).append(",");
			}
			toRecipients = AddressParser.parse(sb);
		}
		return toRecipients;
	}

	@Override
	protected boolean isNewMessage() {
		return true;
	}

	@Override
	protected void readArguments() {
		NewMailParameters mailParameters = (NewMailParameters) getArguments().getSerializable("extra_new_mail_params");
		to = toRecipients(mailParameters.getTo());
		cc = toRecipients(mailParameters.getCc());
		bcc = toRecipients(mailParameters.getBcc());
		attachments = mailParameters.getAttachments();
		body = (String) mailParameters.getBody();
		subject = mailParameters.getSubject();
	}

	@Override
	protected void fillForm() {
		super.fillForm();
		applyAttachments();
	}


	protected void applyAttachments() {
		attachmentsEditor.addAttachments(attachments);
	}

	@Override
	protected void requestInitialFocus() {
		// Covers both a null array and a zero-length one, so an empty To list also puts focus on
		// the recipient field.
		if (to == null || to.length <= 0) {
			toLetterView.requestFocus();
		} else {
			subjectEdit.requestFocus();
		}
	}

	@Override
	protected String getInitialTo() {
		// Arrays.toString gives a bracketed, comma-separated list of each address's toString.
		return to == null ? "" : Arrays.toString(to);
	}

	@Override
	protected String getInitialCc() {
		return cc == null ? "" : Arrays.toString(cc);
	}
}
