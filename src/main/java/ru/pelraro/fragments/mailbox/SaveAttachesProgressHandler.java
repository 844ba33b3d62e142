/*
 * Relays attachment download progress to the progress dialog fragment tagged
 * save_all_attaches_dialog. Each update shows a downloading label above the current attachment
 * name, shortened to the message view's width, and sets the downloaded byte count as progress. An
 * update is dropped when the dialog is not found or is not showing.
 */
package ru.pelraro.fragments.mailbox;

import android.text.TextUtils;
import android.widget.TextView;

import gmail.google.mail.app.R;

import ru.pelraro.ctrl.dialogs.ProgressDialogFragment;
import ru.pelraro.mailbox.cmd.server.LoadAttachesCommand.AttachProgress;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SaveAttachesProgressHandler")
public class SaveAttachesProgressHandler<T extends AccessFragment> extends ProgressDetachable<T, AttachProgress> {

	private static final long serialVersionUID = 7932657260586580446L;

	public SaveAttachesProgressHandler(T target) {
		super(target);
	}

	@Override
	protected void onProgressUpdate(AttachProgress progress) {
		updateProgress2(progress.getAttachName(), progress.getDownloadedSize(), progress.getTotalSize());
	}

	private ProgressDialogFragment findProgressDialog(T target, String tag) {
		// Looks the dialog up by tag on every update, so a dialog recreated after a configuration
		// change is still found.
		return (ProgressDialogFragment) target.getFragmentManager().findFragmentByTag(tag);
	}

	private void updateProgress2(String text, long size, long max) {
		ProgressDialogFragment progressDialog = findProgressDialog(getProgressTarget(), "save_all_attaches_dialog");
		if (progressDialog != null && progressDialog.isShowingDialog()) {
			TextView v = progressDialog.getMessageView();
			// Shortens the name to the view's current width with a trailing ellipsis; at width 0,
			// before layout, the name can shrink to nothing.
			CharSequence ellipsizedText = TextUtils.ellipsize(text, v.getPaint(), v.getWidth(), TextUtils.TruncateAt.END);
			progressDialog.setMessage((CharSequence) String.format("%s%n%s", getProgressTarget().getResources().getString(R.string.downloading_attachment), ellipsizedText));
			// The long byte count is narrowed to int for the dialog.
			progressDialog.setProgress((int) size);
		}
	}
}
