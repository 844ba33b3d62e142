/*
 * Shows a folder password dialog when access to a locked folder is denied and turns the user's
 * answer into a retry or a cancel of the queued access callbacks. The transient flag mDialogShown
 * stops a second dialog; it is rebuilt from the host's fragments whenever a host is set. The
 * dialog is shown only when the base state allows problem solving and the host activity is
 * resumed; otherwise access is retried right away.
 */
package ru.pelraro.mailbox.content;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import ru.pelraro.ui.FolderLoginListener;
import ru.pelraro.ui.FolderPasswordDialog;

public class FolderAccessProcessor extends AccessProcessor<FolderAccessProcessor.Host> implements FolderLoginListener {

	private static final long serialVersionUID = -6007505521869035699L;

	/**
	 * Transient, so it is not serialized; setHost recomputes it from the fragment found under
	 * DIALOG_TAG.
	 */
	private transient boolean mDialogShown;

	private static final String DIALOG_TAG = "FolderPassword";

	@Override
	public void setHost(Host host) {
		// Reads the flag before passing the host up, so a dialog that survived recreation is known
		// and not shown again.
		mDialogShown = findPasswordDialog(host) != null;
		super.setHost(host);
	}

	/**
	 * The callback is told of the denial and queued first, so a later retry or cancel reaches it.
	 * A null folder, or a dialog already open, leaves it queued with no further action.
	 */
	public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
		callBack.onAccessDenied();
		addAccessCallback(callBack);
		if (folder != null && !mDialogShown) {
			if (isStateGoodEnoughForProblemResolve()) {
				showFolderPasswordDialog(folder);
			} else {
				retryAccess();
			}
		}
	}

	private void showFolderPasswordDialog(MailBoxFolder folder) {
		// Dismisses any dialog still attached before adding a new one, so at most one dialog sits
		// under DIALOG_TAG.
		hideFolderPasswordDialog();
		mDialogShown = true;
		FolderPasswordDialog dialog = FolderPasswordDialog.newInstance(folder);
		getHost().addFragment(dialog, DIALOG_TAG);
	}

	private void hideFolderPasswordDialog() {
		DialogFragment dialogFragment = findPasswordDialog(getHost());
		if (dialogFragment != null) {
			mDialogShown = false;
			// Allows dismissal after the host has saved its state.
			dialogFragment.dismissAllowingStateLoss();
		}
	}

	private DialogFragment findPasswordDialog(Host host) {
		return host != null ? (DialogFragment) host.findFragmentByTag(DIALOG_TAG) : null;
	}

	@Override
	protected boolean isStateGoodEnoughForProblemResolve() {
		// Also requires a resumed activity, because fragments are added only then; otherwise
		// onFolderAccessDenied retries instead.
		return super.isStateGoodEnoughForProblemResolve() && getHost().isActivityResumed();
	}

	@Override
	public void clear() {
		super.clear();
		hideFolderPasswordDialog();
	}

	@Override
	public void onFolderLoginCancelled(MailBoxFolder folder) {
		mDialogShown = false;
		// Cancel drops the queued access; completion and denial below both retry it.
		cancelAccess();
	}

	@Override
	public void onFolderLoginCompleted() {
		mDialogShown = false;
		retryAccess();
	}

	@Override
	public void onFolderLoginDenied() {
		mDialogShown = false;
		retryAccess();
	}

	public static interface Host {

		void addFragment(Fragment fragment, String tag);

		Fragment findFragmentByTag(String tag);

		boolean isActivityResumed();

	}

}
