/*
 * Asks for a folder's password and, on OK, adds a FolderLoginProgressDialog to run the login. An
 * empty password or Cancel goes straight to the activity's FolderLoginListener, as denied or
 * cancelled. The folder is stored in the arguments under the key folderName and read back in
 * onAttach.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import gmail.google.mail.app.R;

import ru.pelraro.ctrl.dialogs.BaseFormDialog;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "FolderPasswordDialog")
public class FolderPasswordDialog extends BaseFormDialog {
	private FolderLoginListener loginListener;
	private MailBoxFolder folder;
	/**
	 * Latched by consumeSubmit, so only the first OK or Cancel takes effect.
	 */
	private boolean submitted;
	
	public static FolderPasswordDialog newInstance(MailBoxFolder folder) {
		FolderPasswordDialog dialog = new FolderPasswordDialog();
		dialog.setArguments(createArguments(folder));
		return dialog;
	}
	
	protected static Bundle createArguments(MailBoxFolder folder) {
		Bundle args;
		args = createArguments(R.string.dlg_folder_password_title, 0);
		args.putSerializable("folderName", folder);
		return args;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		loginListener = FileSizeFormatter.castTo(activity, FolderLoginListener.class);
		folder = (MailBoxFolder) getArguments().getSerializable("folderName");
	}
	
	@Override
	public CharSequence getTitleText() {
		// The title resource is formatted with the folder's display name, so it needs folder,
		// which onAttach sets.
		return getString(getArguments().getInt("title"), folder.getName(getActivity()));
	}

	@Override
	protected View createContentView(LayoutInflater inflater) {
		View contentView = super.createContentView(inflater);
		getPasswordInput().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		return contentView;
	}

	@Override
	protected void onPositiveAction() {
		if (consumeSubmit()) {
			super.onPositiveAction();
			String password = getPasswordInput().getText().toString();
			// Only a zero-length password is refused; a password of spaces is sent on.
			if (TextUtils.isEmpty(password)) {
				final String msg = getString(R.string.mailbox_folder_need_input_password);
				Toast.makeText(getActivity(), msg, 1).show();
				loginListener.onFolderLoginDenied();
			} else {
				FolderLoginProgressDialog ad = FolderLoginProgressDialog.newInstance(folder, password);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				// The progress dialog reports through the activity's FolderLoginListener, not to
				// this dialog.
				transaction.add(ad, "tag_progress").commitAllowingStateLoss();
			}
		}
	}
	

	@Override
	protected void onNegativeAction() {
		if (consumeSubmit()) {
			super.onNegativeAction();
			loginListener.onFolderLoginCancelled(folder);
		}
	}
	
	/**
	 * True only on the first call: OK then Cancel gives true then false, so the Cancel is ignored.
	 */
	private boolean consumeSubmit() {
		if (!submitted) {
			submitted = true;
			return true;
		}
		return false;
	}
}
