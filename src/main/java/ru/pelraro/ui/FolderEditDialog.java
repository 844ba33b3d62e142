/*
 * Renames a mail folder through the form dialog's single text input. The current name is
 * prefilled, and on OK the typed name is checked for being empty, unchanged, already taken or
 * blank. An accepted name is set on the folder, and a RenameFolderDialogFragment is added to carry
 * it out, bound to this dialog's target fragment. The folder and the list of other folders reach
 * the dialog only through the arguments bundle, which onAttach reads back.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ctrl.dialogs.BaseFormDialog;
import ru.pelraro.ctrl.dialogs.RenameFolderDialogFragment;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.uikit.dialog.CustomDialog;

public class FolderEditDialog extends BaseFormDialog {

	private MailBoxFolder folder;
	private ArrayList<MailBoxFolder> existFolders;
	
	public static FolderEditDialog newInstance(MailBoxFolder folder, List<MailBoxFolder> existFolders) {
		FolderEditDialog dialog = new FolderEditDialog();
		dialog.setArguments(createArguments(folder, existFolders));
		return dialog;
	}
	
	/**
	 * The title comes from R.string.edit_folder, with no message. Both keys are stored only for a
	 * non-null folder, and existFolders must then be non-null, because it is copied into a
	 * Serializable ArrayList.
	 */
	protected static Bundle createArguments(MailBoxFolder folder, List<MailBoxFolder> existFolders) {
		Bundle args;
		args = createArguments(R.string.edit_folder, 0);
		if (folder != null) {
			args.putSerializable("folder", folder);
			args.putSerializable("existFolders", new ArrayList<MailBoxFolder>(existFolders));
		}
		return args;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		folder = (MailBoxFolder) getArguments().getSerializable("folder");
		existFolders = (ArrayList<MailBoxFolder>) getArguments().getSerializable("existFolders");
	}

	@Override
	protected View createContentView(LayoutInflater inflater) {
		View contentView = super.createContentView(inflater);
		// The input takes at most 32 characters, on one line.
		getPasswordInput().setFilters(new InputFilter[] {new InputFilter.LengthFilter(32)});
		getPasswordInput().setSingleLine(true);
		if (folder != null) {
			String folderName = folder.getName(getActivity());
			getPasswordInput().setText(folderName);
			// The cursor goes after the prefilled text, e.g. at 5 for "Inbox".
			getPasswordInput().setSelection(folderName.length());
		}
		return contentView;
	}
	
	@Override
	protected void onPositiveAction() {
		// Unchanged is tested with case-sensitive equals before the case-insensitive nameExists,
		// so a case-only change such as Work to work reaches the conflict check.
		String name = getPasswordInput().getText().toString();
		if (TextUtils.isEmpty(name)) {
			// 1 is the value of Toast.LENGTH_LONG.
			Toast.makeText(getActivity(), R.string.folder_need_input_name, 1).show();
		} else if (folder.getName().equals(name)) {
			dismissAllowingStateLoss();
		} else if (nameExists(name)) {
			Toast.makeText(getActivity(), getString(R.string.folder_name_conflict, name), 1).show();
		} else if (name.trim().isEmpty()) {
			getPasswordInput().setText("");
			Toast.makeText(getActivity(), getString(R.string.folder_need_input_name), 1).show();
		} else {
			// The folder read from the arguments is renamed in place and handed to
			// RenameFolderDialogFragment. That dialog reports to this dialog's target fragment
			// under RequestCode.RENAME_FOLDER.
			dismissAllowingStateLoss();
			folder.setName(name);
			RenameFolderDialogFragment dlg = RenameFolderDialogFragment.newInstance(folder);
			dlg.bindTarget(getTargetFragment(), RequestCode.RENAME_FOLDER);
			getFragmentManager().beginTransaction().add(dlg, "rename_folder_dialog").commitAllowingStateLoss();
		}
	}
	
	/**
	 * Case-insensitive linear scan using getName() without an activity, unlike the display name
	 * used for prefilling. It stops at the first match and returns false for an empty list.
	 */
	protected boolean nameExists(String name) {
		boolean result = false;
		for (MailBoxFolder f : existFolders) {
			if (f.getName().equalsIgnoreCase(name)) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();		
		CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
		builder.setTitle(getTitleText())
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onPositiveAction();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onNegativeAction();
					}
				}).setCancelable(true)
				.setView(createContentView(LayoutInflater.from(builder.getContext())));
		return buildDialog(builder.create());
	}

	private Dialog buildDialog(final CustomDialog dialog) {
		// Once shown, the positive button calls onPositiveAction, which dismisses only on the
		// unchanged and accepted branches.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onPositiveAction();
					}
				});
			}
		});
		return dialog.getDialog();
	}
}
