/*
 * Prefilled compose screen for mailing oneself. It asks the hosting activity, as a
 * ShowMailListener, to show the mail screen on validation failure, on send start, on command
 * completion, and when the progress request returns result code 0. When no activity is attached,
 * the request is kept in showOnAttach, saved across recreation and replayed in onAttach.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.RequestCode;

public class SendToSelfFragment extends AttachmentFormFragment {

	/**
	 * Set when a show request arrives with no activity, and cleared once it is replayed in
	 * onAttach.
	 */
	private boolean showOnAttach = false;

	public static SendToSelfFragment newInstance2(NewMailParameters mailParameters) {
		SendToSelfFragment smf = new SendToSelfFragment();
		smf.setArguments(BaseMailFragment.createArguments(mailParameters, SelectMailContent.ContentType.HTML,
				SelectMailContent.ContentType.PLAIN_TEXT));
		return smf;
	}

	@Override
	protected boolean hasAttachments() {
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			showOnAttach = savedInstanceState.getBoolean("send_show_mail_fragment", false);
		}
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		if (showOnAttach) {
			showOnAttach = false;
			showMailFragmentWhenReady();
		}
	}

	@Analytics
	@Override
	protected void initForm(Bundle savedInstanceState) {
		super.initForm(savedInstanceState);
		// Only a fresh creation resets the modified flag, so restored state keeps its own flag.
		if (savedInstanceState == null) {
			setModified(false);
		}
		// The analytics event is logged only when the fragment is added to an activity.
		ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", String.valueOf("Send"));
		if (!(context instanceof NullContextWrapper)) {
			AnalyticsHolder.getLogger(context).logEvent("MailToMyself_Action", params);
		}
	}

	@Override
	protected void onValidationFailed(UserDataValidator.Result errorResult) {
		showMailFragmentWhenReady();
		super.onValidationFailed(errorResult);
	}

	@Override
	protected void onSendStarted() {
		showMailFragmentWhenReady();
		super.onSendStarted();
	}

	@Override
	protected void onCommandComplete(final BaseCommand command) {
		showMailFragmentWhenReady();
		super.onCommandComplete(command);
	}

	@Override
	public void onRequestResult(final RequestCode code, final int resultCode, final Intent data) {
		// Result code 0 (RESULT_CANCELED) for PROGRESS is handled here and not passed to the
		// superclass.
		if (RequestCode.PROGRESS.equals(code) && resultCode == 0) {
			showMailFragmentWhenReady();
		} else {
			super.onRequestResult(code, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("send_show_mail_fragment", showOnAttach);
	}

	private void showMailFragmentWhenReady() {
		// The hosting activity must implement ShowMailListener; the cast fails for any other
		// activity.
		ShowMailListener listener = (ShowMailListener) getActivity();
		if (listener == null) {
			showOnAttach = true;
		} else {
			listener.onShow();
		}
	}

	public interface ShowMailListener {

		void onShow();
	}
}
