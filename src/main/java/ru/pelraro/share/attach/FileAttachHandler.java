/*
 * Turns a shared file: URI into one local-file attachment entry and passes it to the listener.
 * processIntent first drops any path inside this app's data directory, using the same
 * canonical-prefix rule as CursorAttachHandler. Otherwise it builds the entry from the file's
 * length, name and absolute path.
 */
package ru.pelraro.share.attach;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SelectAttachHandlerFile")
public class FileAttachHandler extends AttachHandler {

	protected FileAttachHandler(NewMailParameters.Builder builder, Context context) {
		super(builder, context);
	}

	@Override
	boolean acceptsIntent(Intent intent) {
		return intent.getData() == null? false : "file".equals(intent.getScheme());
	}

	@Override
	void processIntent() {
		Uri uri = getIntent().getData();
		File file = new File(uri.getPath());
		if (isInDataDir(file)) {
			return;
		}
		if (file.exists()) {
			addFiles(uri.getPath());
		} else {
			addFiles(uri.toString());
		}
	}

	private void addFiles(String... paths) {
		ArrayList<MailAttacheEntry> entries = new ArrayList<MailAttacheEntry>();
		for(String path : paths) {
			entries.add(createEntry(path));
		}
		listener.addEntries(entries);
	}

	private MailAttacheEntry createEntry(String path) {
		File attach = new File(path);
		Uri uri = Uri.fromFile(attach);
		String uriString = uri == null? "" : uri.toString();
		return new MailAttacheEntryLocalFile(attach.length(), attach.getName(), attach.getAbsolutePath(), uriString, null);
	}

	private boolean isInDataDir(File file) {
		try {
			String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// A path that cannot be canonicalised is treated as inside the data directory, so it
			// is not attached.
			return true;
		}
	}

}
