/*
 * When an attachment save command succeeds, it takes the command's result map of attachments to
 * saved files and opens a chooser that sends all the files together with ACTION_SEND_MULTIPLE.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.util.FileNameUtils;

public class ShareAllAttachesEvent<T extends AccessFragment> extends AbstractSaveAttachesEvent<T> {

	private static final long serialVersionUID = -3220271636547347643L;

	public ShareAllAttachesEvent(T target, Collection<AttachInformation> attaches, String fileName, String dir) {
		super(target, attaches, fileName, dir);
	}

	@Override
	public void onSuccessComplete(T target, BaseCommand cmd, String errorMessage) {
		// The files come from the command result, cast to CommandStatus.OK, whose data is cast to
		// a raw Map from attachment to File.
		shareAttaches((Map) ((CommandStatus.OK) cmd.getResult()).getData(), target);
	}

	private void shareAttaches(Map<AttachInformation, File> map, T target) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		// The wildcard type lets receivers accept attachments of mixed types in one send.
		sendIntent.setType("*/*");
		ArrayList<Parcelable> files = new ArrayList<>();
		for (Map.Entry<AttachInformation, File> entry : map.entrySet()) {
			File value = entry.getValue();
			// Each saved file is turned into a share URI through FileNameUtils; the URIs follow
			// the map's iteration order.
			Uri shareUri = FileNameUtils.getShareUri(getAppContext(), value);
			files.add(shareUri);
		}
		sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		target.startActivity(Intent.createChooser(sendIntent, ""));
	}
}
