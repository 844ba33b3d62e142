/*
 * Holds the parameters of one avatar image and its cache metadata, and persists them as a row of a
 * content provider table. The key is computed once, at construction, from the hash of url and
 * account, and serves as both the row id and the cache key; equals and hashCode use the same two
 * fields. saveIfNeeded checks by key whether a row exists, then updates or inserts it. fromCursor
 * rebuilds a record from such a row, regenerating the URL because it is not stored.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.Date;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * An instance of this class contains all parameters needed to fetch an image
 */
@LogConfig(logLevel = Level.D, logTag = "ImageParameters")
public class AvatarRecord {

	/**
	 * url has no setter in this class, so the key, computed from it once, stays consistent with
	 * hashCode.
	 */
	private String url;

	public String getUrl() {
		return url;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	private final String account;
	private final String key;
	/**
	 * Base URI of the record table; a single row is addressed by appending the record's key as a
	 * path segment.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://gmail.google.mail.app.images.cache/image_parameters");
	private String email;
	private Date expiredDate;
	private String filePath;
	private boolean localAvatar;
	private final String name;
	/**
	 * The one-argument constructor passes false and the five-argument one passes true, so only
	 * records built with account data are written by saveIfNeeded.
	 */
	private boolean saveToDatabase = false;
	private int size;
	private String etag;
	private long maxAge;

	public boolean isLocalAvatar() {
		return localAvatar;
	}

	private AvatarRecord(String url, String email, String name, int size, String account,
			boolean saveToDatabase, String etag, long maxAge) {
		this.url = url;
		this.email = email;
		this.name = name;
		this.size = size;
		this.account = account;
		// hashCode reads url and account, so it must run after both are assigned; with both null
		// the result is 31 * (31 * 1 + 0) + 0 = 961, giving the key "961".
		this.key = String.valueOf(this.hashCode());
		this.etag = etag;
		this.saveToDatabase = saveToDatabase;
		this.maxAge = maxAge;
	}

	/**
	 * Build a nameless, account-less and URL-less AvatarRecord
	 */
	public AvatarRecord() {
		this(null);
	}

	/**
	 * Build an account-less AvatarRecord
	 * 
	 * @param url
	 */
	public AvatarRecord(String url) {
		this(url, null, null, 0, null, false, null, 0L);
	}

	/**
	 * Build a AvatarRecord identifying its origin through an account and saving it in the database.
	 * 
	 * @param url
	 * @param account
	 */
	public AvatarRecord(String url, String email, String name, int size, String account) {
		this(url, email, name, size, account, true, null, 0L);
	}

	/**
	 * Two records are equal when url and account both match, with null matching null; size, email
	 * and the cache metadata are ignored.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof AvatarRecord)) {
			return false;
		}
		AvatarRecord other = (AvatarRecord) obj;
		if (url == null) {
			if (other.url != null) {
				return false;
			}
		} else if (!url.equals(other.url)) {
			return false;
		}
		if (account == null) {
			if (other.account != null) {
				return false;
			}
		} else if (!account.equals(other.account)) {
			return false;
		}
		return true;
	}

	public String getEmail() {
		return this.email;
	}

	@Nullable
	public String getAccount() {
		return account;
	}

	public String getEtag() {
		return etag;
	}

	public long getMaxAge() {
		return maxAge;
	}

	public void setExpiredDate(Date date) {
		// A copy is stored, so later changes to the caller's Date do not alter the record; a null
		// date throws here.
		this.expiredDate = new Date(date.getTime());
	}

	public void setMaxAge(long maxAge) {
		this.maxAge = maxAge;
	}

	public String toString() {
		return url;
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result + ((account == null) ? 0 : account.hashCode());
		return result;
	}

	/**
	 * @return key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @return the key of the record in the memory cache, the disk cache and the database.
	 */
	public String getCacheKey() {
		return key;
	}

	/**
	 * Deletes the cached file of the record, when it is known.
	 */
	public void deleteFiles(Context context) {
		if (filePath != null) {
			new java.io.File(filePath).delete();
		}
	}

	boolean shouldSaveToDatabase() {
		return saveToDatabase;
	}

	// Converts AvatarRecord into ContentValues to be stored in the ContentProvider
	ContentValues toContentValues() {
		// Precondition: expiredDate must be set, because its time in milliseconds is stored. The
		// key fills _id, so later lookups by key find this row.
		ContentValues values = new ContentValues();
		values.put("_id", getKey());
		values.put("account", account);
		values.put("avatar_name", name);
		values.put("avatar_email", email);
		values.put("size", size);
		values.put("_data", filePath);
		values.put("expired_date", expiredDate.getTime());
		values.put("is_local_avatar", localAvatar);
		values.put("etag", etag);
		values.put("max_age", maxAge);

		// The URL is not stored in the table
		return values;
	}

	// Checks whether the AvatarRecord is already stored in the ContentProvider
	static boolean existsInDatabase(AvatarRecord record, Context context) {
		// Only _id is requested because only the row count matters.
		Uri uri = CONTENT_URI.buildUpon().appendPath(record.getKey()).build();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { "_id" },
					null, null, null);
			// A null cursor counts as absent; the finally block closes the cursor on every path.
			return (cursor != null) && (cursor.getCount() > 0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public void saveIfNeeded(Context context) {
		if (shouldSaveToDatabase()) {
			AvatarRecord.upsert(this, context);
		}
	}

	// Update database if AvatarRecord is present, insert otherwise
	private static void upsert(AvatarRecord record, Context context) {
		// update targets the key's row URI, while insert goes to the table URI and relies on the
		// _id value to carry the key.
		if (existsInDatabase(record, context)) {
			// Update
			Uri uri = CONTENT_URI.buildUpon().appendPath(record.getKey()).build();
			context.getContentResolver().update(uri, record.toContentValues(), null, null);
		} else {
			// Insert
			context.getContentResolver().insert(CONTENT_URI, record.toContentValues());
		}
	}

	/**
	 * @return the expiredDate
	 */
	public Date getExpiredDate() {
		return (expiredDate != null) ? new Date(expiredDate.getTime()) : null;
	}

	public boolean isExpired() {
		return isDateExpired(expiredDate);
	}

	public static boolean isDateExpired(Date date) {
		// A null date never expires; otherwise the result is true only once the current time is
		// strictly after it.
		return (date != null) && new Date().after(date);
	}

	public void setLocalAvatar(boolean localAvatar) {
		this.localAvatar = localAvatar;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public static AvatarRecord fromCursor(Cursor cursor, Context context) {
		String email = cursor.getString(cursor.getColumnIndex("avatar_email"));
		String name = cursor.getString(cursor.getColumnIndex("avatar_name"));
		int size = cursor.getInt(cursor.getColumnIndex("size"));
		String account = cursor.getString(cursor.getColumnIndex("account"));
		// The URL is regenerated from email, name and size because no URL is stored; the rebuilt
		// key matches the stored _id when this yields the URL the row was saved from.
		String url = AvatarUrlCreator.createUrl(context, email, name, size);
		String etag = cursor.getString(cursor.getColumnIndex("etag"));
		Long maxAge = cursor.getLong(cursor.getColumnIndex("max_age"));
		// The five-argument constructor marks the rebuilt record for saving, so saveIfNeeded will
		// write it back.
		AvatarRecord avatarRecord = new AvatarRecord(url, email, name, size, account);
		avatarRecord.setExpiredDate(new Date(cursor.getLong(cursor
				.getColumnIndex("expired_date"))));
		avatarRecord.setMaxAge(maxAge);
		avatarRecord.setEtag(etag);
		return avatarRecord;
	}
}
