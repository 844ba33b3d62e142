/*
 * Shows an existing message for resending without editing it. Most compose controls are hidden or
 * disabled, the recipient arrays are emptied, and the body editor is hidden. The HTML body is
 * taken unchanged from the loaded original, and sending goes through a RedirectSendParamsFactory
 * keyed by the message id. A gray overlay is re-positioned before every draw so that it starts at
 * a divider.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import gmail.google.mail.app.R;
import ru.pelraro.fragments.adapter.AttachInfoAdapter;
import ru.pelraro.fragments.adapter.ClickableAttachmentAdapter;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.sendmessage.RedirectSendParamsFactory;
import ru.pelraro.mailbox.cmd.sendmessage.SendParamsFactory;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.email.EmailAddress;

public class DraftFragment extends MailComposeFragment {

	private View grayOut;

	public static DraftFragment newInstance(NewMailParameters mailParameters) {
		final DraftFragment df = new DraftFragment();
		df.setArguments(createArguments(
				mailParameters, SelectMailContent.ContentType.HTML,
				SelectMailContent.ContentType.PLAIN_TEXT));
		return df;
	}

	@Override
	public View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = super.createContentView(inflater, container, savedInstanceState);

		// The view is built by the superclass first, so these lookups assume the inherited layout
		// contains every one of these ids.
		view.findViewById(R.id.reply_buttons).setVisibility(View.GONE);

		view.findViewById(R.id.mailbox_create_new_body).setVisibility(View.GONE);
		view.findViewById(R.id.copy).setVisibility(View.GONE);
		view.findViewById(R.id.blind_copy).setVisibility(View.GONE);
		view.findViewById(R.id.copy_blind_copy).setVisibility(View.GONE);
		view.findViewById(R.id.gray_line_divider_1).setVisibility(View.GONE);
		view.findViewById(R.id.gray_line_divider_4).setVisibility(View.GONE);
		view.findViewById(R.id.add_attach_btn).setVisibility(View.GONE);
		subjectEdit.setEnabled(false);
		getRecipientsView().setEnabled(false);
		getSenderView().setEnabled(false);

		final View divider = view.findViewById(R.id.gray_line_divider_5);
		grayOut = view.findViewById(R.id.gray_out);
		grayOut.setVisibility(View.VISIBLE);

		ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
		viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// keep the gray overlay starting at the divider's position
				final Rect rect = new Rect();
				final Rect parentRect = new Rect();
				view.getGlobalVisibleRect(parentRect);
				divider.getGlobalVisibleRect(rect);
				int parentTop = parentRect.top;
				// Converts the divider's screen position into an offset inside the root view. For
				// example, a root top of 100 and a divider top of 340 place the overlay top at
				// 240. Returning true lets the frame draw.
				int shift = rect.top - parentTop;
				grayOut.setTop(shift);
				return true;
			}
		});
		return view;
	}

	@Override
	ComposeMode resolveComposeMode(final Bundle savedInstanceState) {
		return ComposeMode.OPENED;
	}

	@Override
	protected AttachInfoAdapter<MailAttacheEntry, ?> createAttachmentsAdapter() {
		// The listener is empty, so attachments are listed but tapping one does nothing.
		return new ClickableAttachmentAdapter<>(getActivity(), new ArrayList<MailAttacheEntry>(),
				new ClickableAttachmentAdapter.OnAttachmentClickListener() {
					@Override
					public void onAttachmentClick(int position) {
					}
				});
	}

	@Override
	public boolean isContentLocked() {
		return true;
	}

	@Override
	protected void readArguments() {
		// The base arguments are read and the original message is loaded before the recipient
		// arrays are overwritten. This leaves To, Cc and Bcc as empty arrays, not null, whatever
		// the superclass set.
		super.readArguments();
		loadOriginalMessage();
		to = new EmailAddress[0];
		cc = new EmailAddress[0];
		bcc = new EmailAddress[0];
		bodyEdit.setVisibility(View.GONE);
	}

	@Override
	protected String getHtmlBody() {
		return initialBody.getBodyHTML();
	}

	@Override
	protected void fillPlainBody() {
		// do nothing
	}

	@Override
	protected String buildMessageHeader(final boolean escapeHTML) {
		return "";
	}

	@Override
	protected SendParamsFactory createSendParamsFactory(final ProgressDetachable progressDetachable) {
		return new RedirectSendParamsFactory<>(progressDetachable, getMessageParameters().getMailMessageId());
	}

	/**
	 * Reports attachments unconditionally, whatever the original contains.
	 */
	@Override
	protected boolean hasAttachments() {
		return true;
	}
}
