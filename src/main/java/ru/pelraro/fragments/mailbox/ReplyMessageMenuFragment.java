/*
 * Reply menu whose reply-all mode follows the open message: isReplyAll is true only when the
 * host's mail view fragment exists and reports multiple recipients. The host activity must
 * implement MailViewProvider.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;

import ru.pelraro.ui.MailViewProvider;
import ru.pelraro.util.CastUtils;

public class ReplyMessageMenuFragment extends ReplyMenuFragment {

	private MailViewProvider activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = CastUtils.castTo(activity, MailViewProvider.class);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

	@Override
	protected boolean isReplyAll() {
		return getMailView() != null && getMailView().hasMultipleRecipients();
	}

	private MailViewFragment getMailView() {
		return activity.getMailViewFragment();
	}
}
