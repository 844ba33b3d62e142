/*
 * Reply compose screen. The subject gets a counted "Re" prefix, and focus starts at the top of the
 * body. The HTML body gets an optional subscription wrap and then a blockquote of the original.
 * The plain body is signature, sender header and original text. To and Cc depend on the activity
 * intent's "reply_all" extra, and a single reply excludes the reply-to address from the suggestion
 * adapters.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.ParsePosition;

import gmail.google.mail.app.R;
import ru.pelraro.mailbox.addressbook.SuggestionAdapter;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.sendmessage.ReplySendParamsFactory;
import ru.pelraro.mailbox.cmd.sendmessage.SendParamsFactory;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.DateFormatter;

public class ReplyFragment extends MailComposeFragment {

	public static ReplyFragment newInstance(NewMailParameters mailParameters) {
		ReplyFragment rf = new ReplyFragment();
		rf.setArguments(createArguments(mailParameters, SelectMailContent.ContentType.HTML,
				SelectMailContent.ContentType.PLAIN_TEXT));
		return rf;
	}

	@Override
	protected void requestInitialFocus() {
		bodyEdit.requestFocus();
		// Puts the cursor at offset 0, above the signature and quoted original.
		bodyEdit.setSelection(0);
	}

	@Override
	protected void setSubject(String subject) {
		super.setSubject(createSubject(subject));
	}

	public static String getPrefixedSubject(Context context, String subject) {
		if (!TextUtils.isEmpty(subject)) {
			return addReplyPrefix(subject);
		}
		return addReplyPrefix(context.getString(R.string.mailbox_mailmessage_empty_subject));

	}

	@Override
	protected String createSubject(String subject) {
		return getPrefixedSubject(getActivity(), subject);
	}

	/**
	 * Traces: "hi" has count 0 and becomes "Re: hi". "Re: hi" has count 1 and becomes "Re[2]: hi".
	 * "Re[3]: hi" has count 3 and becomes "Re[4]: hi". Stripping runs only when a count above zero
	 * was found.
	 */
	private static String addReplyPrefix(String subject) {
		int replyCount = parseReplyCount(subject);
		String replyPrefix = hasReplyPrefix(replyCount) ?
				String.format("Re[%d]:", Integer.valueOf(replyCount + 1)) : "Re:";

		String strippedSubject = hasReplyPrefix(replyCount) ? stripReplyPrefix(subject) : subject;

		return replyPrefix + " " + strippedSubject;
	}

	private static boolean hasReplyPrefix(int replyCount) {
		return replyCount > 0;
	}

	@Override
	protected void showBody(String subject) {
		bodyEdit.setText(getQuotedBody(), TextView.BufferType.SPANNABLE);
	}

	@Override
	protected String formatHtmlMessage() {
		String messageForm = super.formatHtmlMessage();
		String subscription = getSubscription();
		// The subscription is wrapped first, so the blockquote is added around the already wrapped
		// form.
		if (subscription != null) {
			messageForm = MailTextHelper.wrapSubscription(messageForm,
					formatSubscription(subscription, getActivity(), getSubscriptionOptions()));
		}
		return MailTextHelper.addBlockquote(messageForm, initialBody);
	}

	@Override
	protected void fillPlainBody() {
		// Same layout as buildQuotedBody, but it uses this fragment's signature block and writes
		// into the editor.
		setBodyText(getSignatureBlock() + "\n\n\n" + buildMessageHeader(false) + "\n\n" + initialBody.getBodyPlain());
	}

	protected void setBodyText(String text) {
		bodyEdit.setText(text);
	}

	@Override
	protected String buildMessageHeader(boolean escapeHTML) {
		return buildSenderHeader(getActivity(), initialBody, escapeHTML);
	}

	/**
	 * Static counterpart of the plain reply body for callers that have only a Context and the
	 * message content.
	 */
	public static String buildQuotedBody(Context context, MailMessageContent content, String subject) {
		StringBuilder sb = new StringBuilder();
		sb.append(NewMailFragment.buildSignatureBlock(context, subject)).append("\n\n\n");
		sb.append(buildSenderHeader(context, content, false)).append("\n\n");
		sb.append(content.getBodyPlain());
		return sb.toString();
	}

	/**
	 * Produces "<formatted date> <sender symbol> <full From>:". Only the From value is
	 * HTML-escaped when requested.
	 */
	private static String buildSenderHeader(Context context, MailMessageContent content, boolean escapeHTML) {
		StringBuilder sb = new StringBuilder();
		String date = DateFormatter.formatDate(content.getFullDate());
		sb.append(date).append(" ")
				.append(context.getString(R.string.reply_header_sender_symbol))
				.append(" ");

		sb.append(escapeHTML ? htmlEscape(content.getFromFull()) : content.getFromFull()).append(":");
		return sb.toString();
	}

	@Override
	protected String getInitialTo() {
		boolean replyAll = getActivity().getIntent().getBooleanExtra("reply_all", false);
		String replyTo;
		// Reply-all is used only when the intent extra is set and the message reports canReplyAll.
		// Otherwise the reply-to address is used and is first excluded from every suggestion
		// adapter.
		if (initialBody.canReplyAll() && replyAll) {
			replyTo = initialBody.getReplyAllTo();
		} else {
			for (SuggestionAdapter adapter : getSuggestionAdapters()) {
				adapter.addExcludedEmail(initialBody.getReplyTo());
			}
			replyTo = initialBody.getReplyTo();
		}
		return replyTo;
	}

	@Override
	protected String getInitialCc() {
		boolean replyAll = getActivity().getIntent().getBooleanExtra("reply_all", false);
		// Unlike getInitialTo, this checks only the extra and not canReplyAll.
		return replyAll ? initialBody.getReplyAllCC() : "";
	}

	@Override
	protected SendParamsFactory createSendParamsFactory(final ProgressDetachable progressDetachable) {
		return new ReplySendParamsFactory<>(progressDetachable, getMessageParameters().getMailMessageId());
	}

	@Override
	protected String buildQuoteHeader(final String fullDate, final String fullSender, final String receiver) {
		return buildDefaultQuoteHeader(fullDate, fullSender, receiver);
	}

	private static String stripReplyPrefix(String subject) {
		int prefixIndex;
		// With no "Re:" present, the cut is after the first "]:". Otherwise it is after the last
		// "Re:", so "Re: Re: hi" keeps "hi". Leading spaces are then skipped.
		if (!(countOccurrences(subject, "Re:") > 0)) {
			prefixIndex = subject.indexOf("]:") + "]:".length();
		} else {
			prefixIndex = subject.lastIndexOf("Re:") + "Re:".length();
		}

		while (prefixIndex < subject.length() && subject.substring(prefixIndex).startsWith(" ")) {
			prefixIndex++;
		}
		return subject.substring(prefixIndex);
	}

	private static int parseReplyCount(String subject) {
		int result;
		if (subject.indexOf("Re[") != -1 && subject.indexOf("]:") != -1) {

			// Parsing starts right after "Re[" with the default-locale NumberFormat and stops at
			// the first non-numeric character such as "]". If nothing parses, the number of "Re:"
			// occurrences is used instead.
			ParsePosition position = new ParsePosition(subject.indexOf("Re[") + "Re[".length());
			position.setErrorIndex(subject.indexOf("]:"));
			Number parsedNumber = NumberFormat.getInstance().parse(subject, position);
			result = parsedNumber != null ? parsedNumber.intValue() : countOccurrences(subject, "Re:");

		} else {
			result = countOccurrences(subject, "Re:");
		}

		return result;
	}

	@Override
	protected boolean hasAttachments() {
		return initialBody.hasInlineAttaches();
	}

	/**
	 * Counts non-overlapping matches, since the search resumes after each match, e.g. "aaa" with
	 * "aa" gives 1.
	 */
	public static int countOccurrences(String haystack, String needle) {
		int count = 0;
		int lastIndex = 0;

		while ((lastIndex = haystack.indexOf(needle, lastIndex)) != -1) {
			count++;
			lastIndex += needle.length();
		}
		return count;
	}

}
