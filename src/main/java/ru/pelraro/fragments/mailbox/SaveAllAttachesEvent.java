/*
 * Completion event for saving all of a message's attachments; on success it shows a short toast
 * with the all_attaches_saved text formatted with the saved path.
 */
package ru.pelraro.fragments.mailbox;

import android.widget.Toast;

import gmail.google.mail.app.R;

import java.util.Collection;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.content.AttachInformation;

public class SaveAllAttachesEvent<T extends AccessFragment> extends AbstractSaveAttachesEvent<T> {

	private static final long serialVersionUID = -5454682494355732133L;

	public SaveAllAttachesEvent(T target, Collection<AttachInformation> attaches, String fileName, String dir, String cmdTag) {
		super(target, attaches, fileName, dir, cmdTag);
	}

	@Override
	public void onSuccessComplete(T target, BaseCommand cmd, String path) {
		showSavedToast(path, target);
	}

	/**
	 * The toast uses the application context, but the target must still be attached because
	 * getResources and getActivity are read from it.
	 */
	private void showSavedToast(String path, T target) {
		String saveMessage = String.format(target.getResources().getString(R.string.all_attaches_saved), path);
		Toast.makeText(target.getActivity().getApplicationContext(), saveMessage, Toast.LENGTH_SHORT).show();
	}
}
