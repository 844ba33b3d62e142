/*
 * Shows a long toast naming a folder that cannot be found; nothing is shown when there is no host
 * or the folder name lookup returns null.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.widget.Toast;

import gmail.google.mail.app.R;

public class FolderResolveProcessor extends AccessProcessor<FolderResolveProcessor.Host>  {

	public void onCannotResolveFolder(long folderId){
		Host host = getHost();
		if (host != null) {
			Context context = host.getContext();
			String folderName = MailBoxFolder.getName(context, folderId);
			if (folderName != null) {
				Toast.makeText(context, context.getResources().getString(R.string.cannot_find_folder, folderName), Toast.LENGTH_LONG).show();
			}
		}
	}

	public static interface Host {
		Context getContext();
	}

}
