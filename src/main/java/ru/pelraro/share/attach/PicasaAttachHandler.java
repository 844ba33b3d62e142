/*
 * Handles content: URIs whose authority exactly matches a GalleryAuthority value, reusing
 * CursorAttachHandler's query-and-build flow. CursorAttachHandler rejects these same authorities,
 * so each content URI is accepted by only one of the two handlers. Only the remote entry's name
 * differs: for image/jpeg rows, display names containing upload_- get .jpeg appended.
 */
package ru.pelraro.share.attach;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import ru.pelraro.mailbox.content.MailAttacheEntryRemote;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SelectAttachHandlerCursorPicasa")
public class PicasaAttachHandler extends CursorAttachHandler {


	protected PicasaAttachHandler(NewMailParameters.Builder builder, Context context) {
		super(builder, context);
	}

	@Override
	boolean acceptsIntent(Intent intent) {
		return intent.getData() != null && isGalleryUri(intent.getData()) && "content".equals(intent.getScheme());
	}

	@Override
	protected MailAttacheEntryRemote createRemoteEntry(Uri uri, Cursor cursor) {
		long size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
		String name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
		if ("image/jpeg".equals(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)))) {
			// For example, a JPEG row named upload_-1 becomes upload_-1.jpeg; a name without that
			// marker, or a row of another MIME type, is kept as is.
			name = name.contains("upload_-")? name + ".jpeg" : name;
		}
		String uriString = uri == null? "" : uri.toString();
		return new MailAttacheEntryRemote(size, name, uriString);
	}

	public static boolean isGalleryUri(Uri uri) {
		boolean contains = false;
		for (GalleryAuthority authority : GalleryAuthority.values()) {
			// A URI with no authority never matches, since equals on a null argument is false.
			if(authority.getAuthority().equals(uri.getAuthority())) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	enum GalleryAuthority {
		AUTHORITY_V1 ("com.sec.android.gallery3d.provider"),
		AUTHORITY_V2 ("com.android.gallery3d.provider"),
		AUTHORITY_V3 ("com.google.android.gallery3d.provider"),
		AUTHORITY_V4 ("com.android.sec.gallery3d"),
		AUTHORITY_V5 ("com.sec.android.gallery3d");

		String authority;

		GalleryAuthority(String authority) {
			this.authority = authority;
		}

		String getAuthority() {
			return authority;
		}
	}
}
