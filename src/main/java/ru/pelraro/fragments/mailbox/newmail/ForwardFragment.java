/*
 * Forward compose screen that loads the original message after the base arguments are read. The
 * subject is prefixed with "Fwd: ", To and Cc start empty, and focus goes to the recipient view.
 * The HTML body gets a BodyFooter joined with "<br>". The plain body gets a header block, the
 * original plain text and a footer joined with "\n". BodyFooter.FooterBuilder renders link
 * attachments into its header string and cloud attachments into its footer string, and build joins
 * the two.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collection;

import gmail.google.mail.app.R;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.sendmessage.ForwardSendParamsFactory;
import ru.pelraro.mailbox.cmd.sendmessage.SendParamsFactory;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.DateFormatter;

public class ForwardFragment extends MailComposeFragment {

	public static ForwardFragment newInstance(NewMailParameters mailParameters) {
		ForwardFragment ff = new ForwardFragment();
		ff.setArguments(createArguments(mailParameters, SelectMailContent.ContentType.HTML,
				SelectMailContent.ContentType.PLAIN_TEXT));
		return ff;
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.createContentView(inflater, container, savedInstanceState);
	}

	@Override
	protected void setSubject(String subject) {
		// Every subject set through this path gets the forward prefix.
		super.setSubject(createSubject(subject));
	}

	@Override
	protected void requestInitialFocus() {
		toLetterView.requestFocus();
	}

	@Override
	protected String createSubject(String subject) {
		// A null or empty subject falls back to the localized placeholder. An existing prefix is
		// not checked, so "Fwd: a" becomes "Fwd: Fwd: a".
		if (!TextUtils.isEmpty(subject)) {
			return "Fwd: " + subject;
		}
		return "Fwd: "
				+ getString(R.string.mailbox_mailmessage_empty_subject);
	}

	@Override
	protected void showBody(String subject) {
		bodyEdit.setText(getQuotedBody(), TextView.BufferType.SPANNABLE);
	}

	@Override
	protected String getHtmlBody() {
		// setSeparator comes first because the append methods read mSeparator while they build.
		// Whatever the call order, link entries land in the header part and cloud entries in the
		// footer part.
		BodyFooter footer = BodyFooter.create(getActivity(), initialBody)
				.setSeparator("<br>").appendLinkAttachments().appendCloudAttachments().build();
		return super.getHtmlBody() + footer;
	}

	@Override
	protected void fillPlainBody() {
		// Appends to whatever the editor already holds, after three line breaks.
		bodyEdit.setText(bodyEdit.getText().toString() + "\n\n\n" + buildPlainForwardBody());
	}

	private String buildPlainForwardBody() {
		BodyFooter footer = BodyFooter.create(getActivity(), initialBody)
				.appendLinkAttachments().appendCloudAttachments().build();
		StringBuilder bodyBuilder = new StringBuilder();
		// Layout: header block, three newlines, the original plain body, two newlines, then the
		// footer.
		bodyBuilder.append(buildMessageHeader(false)).append("\n\n\n")
				.append(initialBody.getBodyPlain()).append("\n\n");
		return bodyBuilder.toString() + footer;
	}

	@Override
	protected String buildMessageHeader(boolean escapeHTML) {
		final StringBuilder sb = new StringBuilder();
		sb.append("-------- ").append(getString(R.string.forwarded_message))
				.append(" --------\n");
		// From, To and CC lines are written only when non-null and non-empty; the date and subject
		// lines are always written. escapeHTML affects only the three address values.
		if (initialBody.getFromFull() != null
				&& !initialBody.getFromFull().equals("")) {
			String from = escapeHTML ? htmlEscape(initialBody
					.getFromFull()) : initialBody.getFromFull();
			sb.append(
					getString(R.string.mailbox_from)).append(" ").append(from)
					.append("\n");
		}
		if (initialBody.getTo() != null && !initialBody.getTo().equals("")) {
			String to = escapeHTML ? htmlEscape(initialBody.getTo())
					: initialBody.getTo();
			sb.append(getString(R.string.mailbox_to)).append(" ")
					.append(to).append("\n");
		}
		if (initialBody.getCC() != null && !initialBody.getCC().equals("")) {
			String cc = escapeHTML ? htmlEscape(initialBody.getCC())
					: initialBody.getCC();
			sb.append(getString(R.string.mailbox_cc)).append(" ")
					.append(cc).append("\n");
		}
		String date = DateFormatter.formatDate(initialBody.getFullDate());
		sb.append(getString(R.string.forward_header_date_symbol)).append(" ")
				.append(date)
				.append("\n");
		sb.append(getString(R.string.forward_header_subject_symbol)).append(" ")
				.append(initialBody.getSubject());
		return sb.toString();
	}

	@Override
	protected void readArguments() {
		super.readArguments();
		loadOriginalMessage();
	}

	@Override
	protected boolean hasAttachments() {
		// True when the editor holds any attachment or the original has inline attachments.
		return attachmentsEditor.getAttachments().size() != 0 || initialBody.hasInlineAttaches();
	}

	@Override
	protected String getInitialTo() {
		return "";
	}

	@Override
	protected String getInitialCc() {
		return "";
	}

	@Override
	protected SendParamsFactory createSendParamsFactory(final ProgressDetachable progressDetachable) {
		return new ForwardSendParamsFactory<>(progressDetachable, getMessageParameters().getMailMessageId());
	}

	@Override
	protected String buildQuoteHeader(final String fullDate, final String fullSender, final String receiver) {
		return buildDefaultQuoteHeader(fullDate, fullSender, receiver);
	}

	private static class BodyFooter {

		private String mText;

		private BodyFooter(FooterBuilder builder) {
			StringBuilder sb = new StringBuilder();
			sb.append(builder.header);
			// Two separators go in only when both parts are non-empty. For example, header "L",
			// footer "C" and separator "<br>" give "L<br><br>C", while a single part is used as
			// is.
			if (!TextUtils.isEmpty(builder.header) && !TextUtils.isEmpty(builder.footer)) {
				sb.append(builder.mSeparator).append(builder.mSeparator);
			}
			sb.append(builder.footer);
			mText = sb.toString();
		}

		public static FooterBuilder create(Context context, MailMessageContent content) {
			return new FooterBuilder(context, content);
		}

		@Override
		public String toString() {
			return mText;
		}

		private static class FooterBuilder {

			private Context mContext;
			private MailMessageContent mContent;
			/**
			 * Defaults to a newline, the separator used for the plain-text footer.
			 */
			private String mSeparator = "\n";
			private String header = "";
			private String footer = "";

			public FooterBuilder(Context context, MailMessageContent content) {
				mContext = context;
				mContent = content;
			}

			public FooterBuilder appendCloudAttachments() {

				Collection<AttachCloud> cloudAttachments = mContent.getAttachmentsCloud();
				// The returned collection is used without a null check. The section starts with
				// "--" and a localized header.
				if (!cloudAttachments.isEmpty()) {
					// append cloud attachment sign
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(mSeparator)
							.append(mContext.getString(R.string.files_cloud_header));

					// Entries are numbered from 1, and each cloud entry is followed by its referer
					// text on its own separator line.
					int index = 1;
					for (AttachCloud attachment : cloudAttachments) {
						appendAttachment(sb, index, attachment);
						index++;
						sb.append(mSeparator).append(attachment.getReferer(mContext));
					}
					footer = sb.toString();
				}
				return this;
			}

			public FooterBuilder appendLinkAttachments() {
				Collection<AttachLink> linkAttachments = mContent.getAttachLinksList();
				if (!linkAttachments.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(mSeparator)
							.append(
							mContext.getString(R.string.files_mail_ru_header));

					int index = 1;
					for (AttachLink attachment : linkAttachments) {
						appendAttachment(sb, index, attachment);
						index++;
					}

					// One download link is written for the whole group, after the numbered list.
					sb.append(mSeparator).append(
							mContext.getString(R.string.files_mail_ru_download_link))
							.append(' ')
							.append(getDownloadLink());

					// Keeps only the text before the first comma; without a comma the whole
					// due-date string is used.
					String dueDate = mContent.getAttachLinkDueDate().split(",")[0];
					sb.append(mSeparator).append(
							mContext.getString(R.string.files_mail_ru_expires))
							.append(" ").append(dueDate);
					header = sb.toString();
				}
				return this;
			}

			public FooterBuilder setSeparator(String separator) {
				mSeparator = separator;
				return this;
			}

			private void appendAttachment(StringBuilder sb, int index, AttachInformation attachment) {
				// Produces e.g. "<sep>1. report.pdf(12 KB)", with no space before the size
				// parenthesis.
				sb.append(mSeparator).append(index)
						.append(". ")
						.append(attachment.getFullName())
						.append("(")
						.append(Attach.getFormattedSize(attachment.getFileSizeInBytes(),
								mContext.getApplicationContext()))
						.append(")");
			}

			private String getDownloadLink() {
				String downlodUrl = "";
				Collection<AttachLink> attachments = mContent.getAttachLinksList();
				String groupId = mContent.getAttachLinkGroupId();
				if (attachments != null && groupId != null) {
					Uri.Builder builder = new Uri.Builder();
					builder.scheme(mContext.getString(R.string.files_default_scheme));
					builder.authority(mContext.getString(R.string.files_default_host));
					builder.appendPath(groupId);
					downlodUrl = builder.toString();
				}
				return downlodUrl;
			}

			public BodyFooter build() {
				return new BodyFooter(this);
			}
		}
	}
}
