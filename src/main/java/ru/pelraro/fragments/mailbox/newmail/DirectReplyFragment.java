/*
 * Reply whose initial To and Cc come from the original message's own To and CC headers rather than
 * its reply addresses. newInstance3 builds arguments with an empty content-type array.
 */
package ru.pelraro.fragments.mailbox.newmail;

import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.share.NewMailParameters;

public class DirectReplyFragment extends ReplyFragment {

	@Override
	protected String getInitialTo() {
		return initialBody.getTo();
	}

	@Override
	protected String getInitialCc() {
		return initialBody.getCC();
	}

	public static ReplyFragment newInstance3(NewMailParameters mailParameters) {
		ReplyFragment rf = new DirectReplyFragment();
		rf.setArguments(createArguments(
				mailParameters, new SelectMailContent.ContentType[0]));
		return rf;
	}
}
