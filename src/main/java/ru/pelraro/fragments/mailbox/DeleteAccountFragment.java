/*
 * Runs the account-deletion screen as a sequence of stages, each a Serializable Stage that sets
 * which views are visible. Tapping delete opens a confirmation dialog, and a positive result sends
 * a delete request. Its result stores a token, a code length and a wait value and moves to a
 * countdown stage. A code typed to full length is sent for confirmation. If the countdown ends
 * first, the screen offers a phone call, whose result starts a second countdown; when that ends it
 * offers contact with support. Each server call is a FragmentAccessEvent: access starts the
 * request and shows a progress dialog, and onComplete dismisses it and passes the CommandStatus to
 * a result handler.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.connectivity.DeviceUtils;
import ru.pelraro.ctrl.dialogs.BaseActionDialog;
import ru.pelraro.ctrl.dialogs.LoadingDialog;
import ru.pelraro.ctrl.dialogs.ProgressDialogFragment;
import ru.pelraro.fragments.view.CounterTextView;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.DeleteAccountCommand.DeleteAccountResult;
import ru.pelraro.mailbox.cmd.server.ExpandedTornadoResponseProcessor;
import ru.pelraro.mailbox.cmd.server.ExpandedTornadoResponseProcessor.ErrorDetails;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand.TokensSendResult;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.PictureBackgroundLoader;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.writemail.FeedbackActivity;

public class DeleteAccountFragment extends AccessFragment {
	
	/**
	 * Starts the first deletion request. Its result supplies the token, code length and wait value
	 * that later stages rely on.
	 */
	private static class DeleteAccountEvent extends FragmentAccessEvent<DeleteAccountFragment> {
		private static final long serialVersionUID = 152150433519742138L;
		
		protected DeleteAccountEvent(DeleteAccountFragment hostingFragment) {
			super(hostingFragment);
		}
		
		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
			// getFragmentOrThrow and getDataManagerOrThrow may throw the AccessibilityException
			// that access declares, in which case no request is sent and no dialog shown.
			DeleteAccountFragment fragment = getFragmentOrThrow();
			// The event itself is the completion callback, so the data manager can route the
			// finished command back to onComplete.
			getDataManagerOrThrow().deleteAccount(accessCallBackHolder, fragment.getAccountEmail(), this);
			fragment.showProgressDialog();
		}
		
		@Override
		public void onComplete(DeleteAccountFragment fragment, ru.pelraro.mailbox.cmd.BaseCommand command) {
			// Dismissing before handling the result means a handler that starts another request,
			// such as a confirmation, does not leave two progress dialogs behind.
			fragment.dismissProgressDialog();
			fragment.onDeleteAccountResult((CommandStatus<?>)command.getResult());
		}
	}
	
	/**
	 * Asks the server to deliver the code by phone call. It sends the token received from the
	 * earlier deletion request, so it only makes sense after that request succeeded.
	 */
	private static class RequestCallEvent extends FragmentAccessEvent<DeleteAccountFragment> {
		private static final long serialVersionUID = 152150433119742138L;
		
		protected RequestCallEvent(DeleteAccountFragment hostingFragment) {
			super(hostingFragment);
		}
		
		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
			DeleteAccountFragment fragment = getFragmentOrThrow();
			getDataManagerOrThrow().callForDeleteAccount(accessCallBackHolder, fragment.getAccountEmail(), fragment.getRegTokenId(), this);
			fragment.showProgressDialog();
		}
		
		@Override
		public void onComplete(DeleteAccountFragment fragment, ru.pelraro.mailbox.cmd.BaseCommand command) {
			fragment.dismissProgressDialog();
			fragment.onRequestCallResult((CommandStatus<?>)command.getResult());
		}
	}
	
	/**
	 * Sends the typed code together with the token. The code is captured when the event is built,
	 * so later edits to the field do not change what is sent.
	 */
	private static class DeleteAccountConfirmEvent extends FragmentAccessEvent<DeleteAccountFragment> {
		private static final long serialVersionUID = 7265814348663981031L;
		private final String mCode;
		
		protected DeleteAccountConfirmEvent(DeleteAccountFragment hostingFragment, String code) {
			super(hostingFragment);
			mCode = code;
		}
		
		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
			DeleteAccountFragment fragment = getFragmentOrThrow();
			getDataManagerOrThrow().deleteAccountConfirm(accessCallBackHolder, fragment.getAccountEmail(), fragment.getRegTokenId(), mCode, this);
			fragment.showProgressDialog();
		}
		
		@Override
		public void onComplete(DeleteAccountFragment fragment, ru.pelraro.mailbox.cmd.BaseCommand command) {
			fragment.dismissProgressDialog();
			fragment.onDeleteConfirmResult((CommandStatus<?>)command.getResult());
		}
	}
	
	// Screen state; serialized so the current stage survives recreation
	private static abstract class Stage implements Serializable {
		/**
		 * Passing true shows the delete button and hides the code input; false does the reverse.
		 * The call and support views are always hidden here, so a subclass that needs one must
		 * make it visible again afterwards.
		 */
		void showDeleteAccountBtn(DeleteAccountFragment f, boolean show) {
			f.deleteAccountView.setVisibility(show ? View.VISIBLE : View.GONE);
			f.codeLayout.setVisibility(show ? View.GONE : View.VISIBLE);
			f.requestCallView.setVisibility(View.GONE);
			f.contactSupportView.setVisibility(View.GONE);
		}
		abstract void showStage(DeleteAccountFragment deleteAccountFragment);
	}
	
	private static class DeleteAccountStage extends Stage {
		
		private static final long serialVersionUID = -4552095049058621667L;
		
		@Override
		void showStage(DeleteAccountFragment f) {
			showDeleteAccountBtn(f, true);
			f.infoCounterLabel.setText(R.string.delete_account_info);
			// Stopping the counter keeps an earlier countdown from firing its listener and moving
			// away from this starting stage.
			f.infoCounterLabel.stop();
			f.hideKeyboard();
		}
	}
	
	private static class CodeWaitStage extends Stage {
		
		private static final long serialVersionUID = -7476520035075560021L;
		
		@Override
		void showStage(DeleteAccountFragment f) {
			showDeleteAccountBtn(f, false);
			// When this countdown ends, codeWaitFinishedListener moves the screen to
			// RequestCallStage.
			handleCount(f, R.string.code_wait, f.codeWaitFinishedListener);
		}
		
		/**
		 * The label and listener are always replaced, but the countdown starts only if it is not
		 * already running, so calling showStage again does not restart a running timer. codeWait
		 * is the value most recently received from the server.
		 */
		protected void handleCount(DeleteAccountFragment f, int msgRes, CounterTextView.Listener callback) {
			f.infoCounterLabel.setLabel(f.getString(msgRes));
			f.infoCounterLabel.setListener(callback);
			if (f.infoCounterLabel.getStatus() != CounterTextView.Status.RUNNING) {
				f.infoCounterLabel.start(f.codeWait);
			}
		}
	}
	
	private static class RequestCallStage extends Stage {
		
		private static final long serialVersionUID = -3162047551192991637L;
		
		@Override
		void showStage(DeleteAccountFragment f) {
			showDeleteAccountBtn(f, false);
			f.requestCallView.setVisibility(View.VISIBLE);
			f.infoCounterLabel.setText(R.string.request_call_info);
		}
	}
	
	/**
	 * Extends CodeWaitStage only to reuse handleCount. It differs in label and listener, which
	 * moves to ContactSupportStage when the count ends.
	 */
	private static class RequestCallWaitStage extends CodeWaitStage {
		
		private static final long serialVersionUID = 7562809252635389582L;
		
		@Override
		void showStage(DeleteAccountFragment f) {
			showDeleteAccountBtn(f, false);
			handleCount(f, R.string.request_call_wait, f.requestCallFinishedListener);
		}
	}
	
	private static class ContactSupportStage extends Stage {
		
		private static final long serialVersionUID = 5668974520624313973L;
		
		@Override
		void showStage(DeleteAccountFragment f) {
			showDeleteAccountBtn(f, false);
			f.contactSupportView.setVisibility(View.VISIBLE);
			f.infoCounterLabel.setText(R.string.contact_support_info);
		}
	}
	
	/**
	 * Submits the code automatically once enough characters are typed. While codeLength is 0,
	 * before any server result, typing never submits anything.
	 */
	private TextWatcher codeTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			if (0 < codeLength) {
				// With codeLength 6, the sixth character sends the code. A pasted 8-character
				// string is also sent whole, because the test is >= rather than equality.
				if (s.length() >= codeLength) {
					confirmDeletion(s.toString());
					// Clearing re-enters afterTextChanged with length 0, which is below
					// codeLength, so the same code is not sent twice.
					s.clear();
				}
			}
		}
	};
	
	private View.OnClickListener deleteClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showDeleteDialog();
		}
	};
	
	private View.OnClickListener requestCallClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			requestCall();
		}
	};
	
	/**
	 * Opens the feedback screen, then logs the action. The event is logged only while the fragment
	 * is attached; otherwise the NullContextWrapper check skips logging. The same pattern recurs
	 * in the other analytics methods below.
	 */
	private View.OnClickListener contactSupportClickListener = new View.OnClickListener() {
		
		@Override
		@Analytics
		public void onClick(View v) {
			startActivity(new Intent(getActivity(), FeedbackActivity.class));
			ContextWrapper context;
			if (isAdded()) {
				context = getActivity();
			} else {
				context = new NullContextWrapper();
			}
			Map<String, String> extras = new LinkedHashMap<String, String>();
			extras.put("Action", String.valueOf("ContactSupport"));
			if (!(context instanceof NullContextWrapper)) {
				AnalyticsHolder.getLogger(context).logEvent("DeleteAccount_Action", extras);
			}
		}
	};
	
	/**
	 * Called when the code countdown ends without a confirmed code, and offers a phone call
	 * instead.
	 */
	private CounterTextView.Listener codeWaitFinishedListener = new CounterTextView.Listener() {
		
		@Override
		public void onFinished() {
			screenStage = new RequestCallStage();
			screenStage.showStage(DeleteAccountFragment.this);
		}
	};
	
	/**
	 * Called when the countdown after a requested call ends, and falls back to contacting support.
	 */
	private CounterTextView.Listener requestCallFinishedListener = new CounterTextView.Listener() {
		
		@Override
		public void onFinished() {
			screenStage = new ContactSupportStage();
			screenStage.showStage(DeleteAccountFragment.this);
		}
	};
	
	private static final String STATE_SCREEN_STATE = "state_screen_state";
	private static final String STATE_REG_TOKEN_ID = "state_reg_token_id";
	private static final String STATE_CODE_LENGTH = "state_code_length";
	private static final String STATE_CODE_WAIT = "state_code_wait";
	
	private DataManager dataManager;
	
	private AccountManager accountManager;
	private View deleteAccountView;
	private CounterTextView infoCounterLabel;
	private View codeLayout;
	private EditText codeText;
	private View requestCallView;
	private View contactSupportView;
	private View deleteAccountButton;
	private View requestCallButton;
	private View contactSupportButton;
	
	/**
	 * Current stage. It is saved and restored through the Bundle so the same views reappear after
	 * recreation.
	 */
	private Stage screenStage;
	private String accountEmail;
	/**
	 * Token issued by the server for this deletion. It is null until a deletion or call request
	 * succeeds, and it is sent with the call and confirm requests.
	 */
	private String regTokenId;
	/**
	 * Expected code length from the server. The value 0 disables automatic submission in
	 * codeTextWatcher.
	 */
	private int codeLength;
	/**
	 * Countdown value given to infoCounterLabel.start. It is saved with the state so a restored
	 * countdown stage can start again.
	 */
	private int codeWait;
	
	@Override
	@Analytics
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both managers are needed before onCreateView, which reads account names through
		// accountManager.
		dataManager = CommonDataManager.from(getActivity());
		accountManager = AccountManager.get(getActivity().getApplicationContext());
		ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new NullContextWrapper();
		}
		Map<String, String> extras = new LinkedHashMap<String, String>();
		if (!(context instanceof NullContextWrapper)) {
			// Logs a screen-view event with empty extras, only when an activity context is
			// available.
			AnalyticsHolder.getLogger(context).logEvent("DeleteAccount_View", extras);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent. All view fields are looked up here before the stages or
		// bindListeners use them.
		View v = inflater.inflate(R.layout.delete_account_fragment, null);
		deleteAccountView = v.findViewById(R.id.delete_account_view);
		infoCounterLabel = (CounterTextView) v.findViewById(R.id.info_counter_label);
		codeLayout = v.findViewById(R.id.code_layout);
		codeText = (EditText) v.findViewById(R.id.code_text);
		requestCallView = v.findViewById(R.id.request_call_view);
		contactSupportView = v.findViewById(R.id.contact_support_view);
		deleteAccountButton = v.findViewById(R.id.delete_account_btn);
		requestCallButton = v.findViewById(R.id.request_call_button);
		contactSupportButton = v.findViewById(R.id.contact_support_button);
		
		setupToolbar(v);
		// Must run before any event is posted, because it sets accountEmail, which every request
		// reads.
		bindAccountInfo(v);
		bindListeners();
		PictureBackgroundLoader.create(getContext(), (ImageView) v.findViewById(R.id.picture_background), R.color.main_background_color).loadBackground();
		
		return v;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// With no saved state the screen starts at DeleteAccountStage. Otherwise the saved stage
		// and server values are restored, and showing the stage rebuilds visibility on the freshly
		// created views.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		} else {
			screenStage = new DeleteAccountStage();
		}
		screenStage.showStage(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// accountEmail is not saved because bindAccountInfo reads it again from the activity
		// intent on every onCreateView.
		outState.putSerializable(STATE_SCREEN_STATE, screenStage);
		outState.putString(STATE_REG_TOKEN_ID, regTokenId);
		outState.putInt(STATE_CODE_LENGTH, codeLength);
		outState.putInt(STATE_CODE_WAIT, codeWait);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Only a positive answer in the confirmation dialog starts deletion; any other result
			// leaves the screen unchanged.
			case DELETE_DIALOG:
				if (resultCode == Activity.RESULT_OK) {
					deleteAccount2();
				}
				break;
			default:
				break;
		}
	}
	
	private void restoreState(Bundle savedInstanceState) {
		screenStage = (Stage) savedInstanceState.getSerializable(STATE_SCREEN_STATE);
		regTokenId = savedInstanceState.getString(STATE_REG_TOKEN_ID);
		codeLength = savedInstanceState.getInt(STATE_CODE_LENGTH);
		codeWait = savedInstanceState.getInt(STATE_CODE_WAIT);
	}
	
	private void setupToolbar(View v) {
		Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.delete_account);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		});
	}
	
	private String getAccountFullName(String accountKey) {
		Account account = new Account(accountKey, "gmail.google.mail.app");
		String firstName = accountManager.getUserData(account, "account_key_first_name");
		String lastName = accountManager.getUserData(account, "account_key_last_name");
		// Trimming drops the joining space when a part is empty. First name "Ann" and empty last
		// name give "Ann"; two empty parts give "", which hides the name view.
		return ((firstName + " " + lastName).trim());
	}
	
	private void bindAccountInfo(View v) {
		ImageView accountAvatar = (ImageView) v.findViewById(R.id.account_avatar);
		TextView accountEmailView = (TextView) v.findViewById(R.id.account_email);
		// The account to delete comes from the activity's "account_login" extra.
		accountEmail = getActivity().getIntent().getStringExtra("account_login");
		accountEmailView.setText(accountEmail);
		TextView accountNameView = (TextView) v.findViewById(R.id.account_name);
		String accountName = getAccountFullName(accountEmail);
		if (TextUtils.isEmpty(accountName)) {
			accountNameView.setVisibility(View.GONE);
		} else {
			accountNameView.setText(accountName);
			accountNameView.setVisibility(View.VISIBLE);
		}
		// The first name alone is passed to the avatar loader together with the email.
		Account account = new Account(accountEmail, "gmail.google.mail.app");
		String userName = accountManager.getUserData(account, "account_key_first_name");
		((MailApplication) getActivity().getApplicationContext()).getImageLoader()
				.loadAvatar(accountAvatar, accountEmail, userName, getActivity());
	}
	
	private void bindListeners() {
		codeText.addTextChangedListener(codeTextWatcher);
		deleteAccountButton.setOnClickListener(deleteClickListener);
		requestCallButton.setOnClickListener(requestCallClickListener);
		contactSupportButton.setOnClickListener(contactSupportClickListener);
	}
	
	@Analytics
	private void deleteAccount2() {
		// The request is posted only when the network check passes, but the "Delete" analytics
		// event below is logged either way.
		if (checkConnection(R.string.no_internet_delete_account)) {
			postAccessEvent(new DeleteAccountEvent(this));
		}
		ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new NullContextWrapper();
		}
		Map<String, String> extras = new LinkedHashMap<String, String>();
		extras.put("Action", String.valueOf("Delete"));
		if (!(context instanceof NullContextWrapper)) {
			AnalyticsHolder.getLogger(context).logEvent("DeleteAccount_Action", extras);
		}
	}
	
	@Analytics
	private void requestCall() {
		// Same pattern as deleteAccount2: post only when online, log "RequestCall" regardless.
		if (checkConnection(R.string.no_internet_request_call)) {
			postAccessEvent(new RequestCallEvent(this));
		}
		ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new NullContextWrapper();
		}
		Map<String, String> extras = new LinkedHashMap<String, String>();
		extras.put("Action", String.valueOf("RequestCall"));
		if (!(context instanceof NullContextWrapper)) {
			AnalyticsHolder.getLogger(context).logEvent("DeleteAccount_Action", extras);
		}
	}
	
	private void onRequestCallResult(CommandStatus<?> status) {
		// On success the new token, length and wait replace the earlier ones. A fresh countdown
		// starts because the previous one had already finished to reach this stage.
		if (status instanceof CommandStatus.OK) {
			TokensSendResult result = (TokensSendResult) status.getData();
			regTokenId = result.getRegToken();
			codeLength = result.getCodeLength();
			codeWait = result.getWaitSeconds();
			// Moving to the wait stage and opening the keyboard lets the user type the code
			// delivered by the call.
			screenStage = new RequestCallWaitStage();
			screenStage.showStage(this);
			showKeyboard();
		} else {
			showCommandError(status);
		}
	}
	
	private void onDeleteAccountResult(CommandStatus<?> status) {
		// A successful deletion request yields the token, code length and wait value, then shows
		// the code input with a countdown and raises the keyboard.
		if (status instanceof CommandStatus.OK) {
			DeleteAccountResult result = (DeleteAccountResult) status.getData();
			regTokenId = result.getRegTokenId();
			codeLength = result.getCodeLength();
			codeWait = result.getCodeWait();
			screenStage = new CodeWaitStage();
			screenStage.showStage(this);
			showKeyboard();
		} else {
			showCommandError(status);
		}
	}
	
	private void confirmDeletion(String code) {
		if (checkConnection(R.string.no_internet_delete_account_confirm)) {
			postAccessEvent(new DeleteAccountConfirmEvent(this, code));
		}
	}
	
	private void onDeleteConfirmResult(CommandStatus<?> status) {
		if (status instanceof CommandStatus.OK) {
			onAccountDeleted();
		} else {
			// Clearing the field lets the user type a new code. Because the length is then 0, no
			// resubmission is triggered.
			codeText.setText(null);
			showCommandError(status);
			// After too many wrong codes, the flow restarts from the delete button, which also
			// stops the counter.
			if (status instanceof ExpandedTornadoResponseProcessor.ATTEMPTS_EXCEEDED) {
				screenStage = new DeleteAccountStage();
				screenStage.showStage(this);
			}
		}
	}
	
	@Analytics
	private void onAccountDeleted() {
		Toast.makeText(getActivity(), R.string.account_deleted, Toast.LENGTH_LONG).show();
		// The local profile is removed after the server confirms deletion. When the data manager
		// reports a logout through the listener, getAccessor opens the splash screen.
		MailboxProfile account = dataManager.getAccount(accountEmail);
		dataManager.deleteProfile(account, new DataManager.LogoutLastAccountListener() {
			
			@Override
			public void onLogout(MailboxProfile account) {
				getAccessor();
			}
		});
		// The activity finishes at once, without waiting for the listener.
		getActivity().finish();
		ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new NullContextWrapper();
		}
		Map<String, String> extras = new LinkedHashMap<String, String>();
		extras.put("Action", String.valueOf("ConfirmSuccess"));
		if (!(context instanceof NullContextWrapper)) {
			AnalyticsHolder.getLogger(context).logEvent("DeleteAccount_Action", extras);
		}
	}
	
	private void showCommandError(CommandStatus<?> status) {
		String errorKey;
		int messageId;
		// Sources are checked in order: a timeout status first, then data that is an Integer, used
		// as a string resource id, then ErrorDetails, which supplies both the analytics reason and
		// the message. Anything else falls back to a generic message. For example, an Integer in
		// the data produces errorKey "request_error" and a toast with that resource.
		if (status instanceof CommandStatus.ERROR_CONNECTION_TIMEOUT) {
			errorKey = "connection_timeout";
			messageId = R.string.request_timed_out;
		} else if (status.getData() instanceof Integer) {
			errorKey = "request_error";
			messageId = ((Integer) status.getData()).intValue();
		} else if (status.getData() instanceof ErrorDetails) {
			ErrorDetails details = (ErrorDetails) status.getData();
			errorKey = details.reason;
			messageId = details.messageResId;
		} else {
			errorKey = "request_error";
			messageId = R.string.unable_to_complete_request;
		}
		showErrorToast(messageId, errorKey);
	}
	
	@Analytics
	private void showErrorToast(int messageId, String errorKey) {
		Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
		ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new NullContextWrapper();
		}
		Map<String, String> extras = new LinkedHashMap<String, String>();
		extras.put("Error", String.valueOf(errorKey));
		if (!(context instanceof NullContextWrapper)) {
			AnalyticsHolder.getLogger(context).logEvent("DeleteAccount_Error", extras);
		}
	}
	
	/**
	 * Returns false and shows the caller's message when no network is available, so each action
	 * can show its own offline text.
	 */
	private boolean checkConnection(int msgRes) {
		if (!DeviceUtils.isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(), msgRes, Toast.LENGTH_LONG).show();
			return (false);
		}
		return (true);
	}
	
	/**
	 * Starts the splash screen with a logout action for this account. NEW_TASK and CLEAR_TASK
	 * together remove the existing task, so the user cannot navigate back to the deleted account.
	 */
	private void getAccessor() {
		Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
		intent.putExtra("account_login", accountEmail);
		intent.setAction("ru.pelraro.mailapp.ACTION_LOGOUT");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
	
	private void showKeyboard() {
		codeText.requestFocus();
		// Posting defers showSoftInput until the view's message queue runs, after the focus
		// request has been handled.
		codeText.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(codeText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}
	
	private void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(codeText.getWindowToken(), 0);
	}
	
	private void showDeleteDialog() {
		BaseActionDialog dialog = BaseActionDialog.newInstance(getString(R.string.delete_account), getString(R.string.delete_account_message, accountEmail));
		// Binding the dialog with DELETE_DIALOG routes its answer to onRequestResult.
		dialog.bindTarget(this, RequestCode.DELETE_DIALOG);
		dialog.show(getFragmentManager(), "delete_dialog");
	}
	
	private void showProgressDialog() {
		FragmentActivity activity = getActivity();
		FragmentManager manager = activity.getSupportFragmentManager();
		
		new LoadingDialog().show(manager, "loading_progress_dialog");
		// Executing pending transactions adds the dialog immediately, so dismissProgressDialog can
		// find it by tag even if the request completes quickly.
		getFragmentManager().executePendingTransactions();
	}
	
	private void dismissProgressDialog() {
		ProgressDialogFragment progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("loading_progress_dialog");
		if (progressDialog != null && progressDialog.isShowingDialog()) {
			// Allowing state loss lets the dialog close even when the result arrives after the
			// fragment's state has been saved.
			progressDialog.dismissAllowingStateLoss();
		}
	}
	
	/**
	 * Read by the events when access runs, so they always send the current values.
	 */
	private String getAccountEmail() {
		return (accountEmail);
	}
	
	private String getRegTokenId() {
		return (regTokenId);
	}
}
