/*
 * Shows progress while a folder login runs. startAction posts a FolderLoginEvent, whose access
 * step sets the mailbox context to the folder and asks the data manager to log in with the folder
 * id and password taken from the arguments. On completion the event maps the command's result to a
 * toast and a FolderLoginListener call on the hosting activity, then dismisses the dialog.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import gmail.google.mail.app.R;

import ru.pelraro.ctrl.dialogs.ActionDialog;
import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "FolderLoginProgressDialog")
public class FolderLoginProgressDialog extends ActionDialog {
	/**
	 * The host activity, cast in onAttach; onComplete calls it on every outcome except NO_AUTH.
	 */
	private FolderLoginListener loginListener;
	private MailBoxFolder folder;
	
	public static FolderLoginProgressDialog newInstance(MailBoxFolder folder, String password) {
		FolderLoginProgressDialog dialog = new FolderLoginProgressDialog();
		dialog.setArguments(createArguments(folder, password));
		return dialog;
	}
	
	protected static Bundle createArguments(MailBoxFolder folder, String password) {
		Bundle args;
		args = createArguments(0, R.string.operation_is_in_progress);
		args.putSerializable("folder", folder);
		args.putString("folderPassword", password);
		return args;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		loginListener = FileSizeFormatter.castTo(activity, FolderLoginListener.class);
		folder = (MailBoxFolder) getArguments().getSerializable("folder");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			//не пытаемся восстановить фрагмент
			dismissAllowingStateLoss();
		}
	}
	
	@Override
	protected void startAction() {
		// The event wraps this fragment and reads the folder and password back from it when access
		// runs.
		postAccessEvent(new FolderLoginEvent(this));
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	public MailBoxFolder getFolder() {
		// Reads the argument on each call, so unlike the folder field it does not depend on
		// onAttach.
		return (MailBoxFolder) getArguments().getSerializable("folder");
	}
	
	public String getFolderPassword() {
		return getArguments().getString("folderPassword");
	}
	
	/**
	 * Carries the login from the dialog to the data manager and back: access issues it and
	 * onComplete handles its result.
	 */
	@LogConfig(logLevel = Level.D, logTag = "FolderLoginEvent")
	private static class FolderLoginEvent extends DialogFragmentAccessEvent<FolderLoginProgressDialog> {

		private static final long serialVersionUID = 1278466186332948501L;

		protected FolderLoginEvent(FolderLoginProgressDialog fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			FolderLoginProgressDialog fragment = getFragmentOrThrow();
			CommonDataManager dataManager = getDataManagerOrThrow();
			BaseMailboxContext context = (BaseMailboxContext) dataManager.getMailboxContext();
			// The context's folder is set to the target folder id before that context is passed to
			// loginInFolder, together with this event.
			context.setFolder(fragment.getFolder().getId());
			FolderLogin command = new FolderLogin(fragment.getFolder().getId(), fragment.getFolderPassword());
			dataManager.loginInFolder(holder, context, command, this);
		}

		@Override
		public void onComplete(FolderLoginProgressDialog instance, BaseCommand command) {
			super.onComplete(instance, command);
			FolderLoginProgressDialog fragment = getFragment();
			// With no fragment left, the result is dropped: no toast, no listener call and no
			// dismissal.
			if (fragment == null) {
				return;
			}
			
			// A cancelled command is reported as cancelled whatever its result, using the folder
			// read in onAttach.
			if (!command.isCancelled()) {
				if (command.getResult() instanceof CommandStatus.NO_AUTH) {
					// NO_AUTH goes to onAuthAccessDenied with the profile of the command's mailbox
					// context, reached by casting the command to AvatarChangeResult. This branch
					// itself neither calls the listener nor dismisses.
					onAuthAccessDenied(this, ((AvatarChangeResult) command).getMailboxContext().getProfile());
				} else if (command.getResult() instanceof CommandStatus.FOLDER_ACCESS_DENIED) {
					// A wrong folder password and any other non-OK status both end in
					// onFolderLoginDenied; only the toast text differs.
					showToast(fragment, R.string.folder_login_invalid_password);
					fragment.loginListener.onFolderLoginDenied();
					dismissFragment(fragment);
				} else if (CommandStatusHelper.statusOK(command.getResult())) {
					fragment.loginListener.onFolderLoginCompleted();
					dismissFragment(fragment);
				} else {
					showToast(fragment, R.string.folder_login_error);
					fragment.loginListener.onFolderLoginDenied();
					dismissFragment(fragment);
				}
			} else {
				fragment.loginListener.onFolderLoginCancelled(fragment.folder);
				dismissFragment(fragment);
			}
		}
		
		private void showToast(FolderLoginProgressDialog fragment, int resId) {
			Toast.makeText(fragment.getActivity(), resId, Toast.LENGTH_SHORT).show();
		}
		
		private void dismissFragment(FolderLoginProgressDialog fragment) {
			// Allows state loss, so dismissal still works after the host has saved its state.
			fragment.dismissAllowingStateLoss();
		}
	}
}
