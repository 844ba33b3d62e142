/*
 * Turns a shared content: URI into one mail attachment entry. processIntent queries the URI and
 * reads only the first row. When isLocalFileCursor finds a usable path in the DATA column, the
 * entry is built from that file on disk. Otherwise it is built from the OpenableColumns size and
 * display name plus the URI string. A file inside this app's own data directory is dropped without
 * notifying the listener. The one-element list goes to listener.addEntries, and the cursor is
 * closed in finally on every path.
 */
package ru.pelraro.share.attach;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailAttacheEntryRemote;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SelectAttachHandlerCursor")
public class CursorAttachHandler extends AttachHandler {

	protected CursorAttachHandler(NewMailParameters.Builder builder, Context context) {
		super(builder, context);
	}

	@Override
	boolean acceptsIntent(Intent intent) {
		// hasDataUri excludes gallery authorities, so those URIs go to PicasaAttachHandler
		// instead; any other scheme, or a missing data URI, is rejected.
		return hasDataUri(intent)? "content".equals(intent.getScheme()) : false;
	}

	private boolean hasDataUri(Intent intent) {
		return intent.getData() != null && !PicasaAttachHandler.isGalleryUri(intent.getData());
	}

	@Override
	void processIntent() {
		Uri uri = getIntent().getData();
		ArrayList<MailAttacheEntry> entries = new ArrayList<>();
		Cursor cursor = null;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			cursor = contentResolver.query(uri, null, null, null, null);
			// An empty result adds nothing, and the listener is never called.
			if (cursor.moveToFirst()) {
				MailAttacheEntry entry;
				if (isLocalFileCursor(cursor, uri)) {
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
					if (isInDataDir(new File(path))) {
						// Returning here still runs the finally block, so the cursor is closed.
						return;
					}
					entry = createLocalEntry(cursor);
				} else {
					entry = createRemoteEntry(uri, cursor);
				}
				entries.add(entry);
				listener.addEntries(entries);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	protected MailAttacheEntryRemote createRemoteEntry(Uri uri, Cursor cursor) {
		long size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
		String name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
		String uriString = uri == null? "" : uri.toString();
		return new MailAttacheEntryRemote(size, name, uriString);
	}

	private MailAttacheEntryLocalFile createLocalEntry(Cursor cursor) {
		String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
		File attach = new File(path);
		Uri uri = Uri.fromFile(attach);
		String uriString = uri == null? "" : uri.toString();
		return new MailAttacheEntryLocalFile(attach.length(), attach.getName(), attach.getAbsolutePath(), uriString, null);
	}

	private boolean isInDataDir(File file) {
		try {
			String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			// Appending the separator keeps sibling directories out: with dataDir /d/app,
			// /d/app/files/x matches but /d/app2/x does not. Canonical paths resolve links and ..
			// first. An IOException counts as inside, so a path that cannot be resolved is not
			// attached.
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	public static boolean isLocalFileCursor(Cursor cursor, Uri uri) {
		final int dataIndx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
		if (dataIndx >= 0) {
			String filePath = cursor.getString(dataIndx);
			// Rejects a missing DATA column (index -1), a null or blank path, a path starting with
			// http (which covers https too), and URIs whose authority isSkyDriveUri matches.
			if (filePath != null && !filePath.startsWith("http") && filePath.trim().length() != 0 && !isSkyDriveUri(uri)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isSkyDriveUri(Uri uri) {
		return "com.microsoft.skydrive.content.external".equals(uri.getAuthority());
	}
}
