/*
 * ORMLite entity for the "sessions" table, with one row per session cookie; the cookie value is
 * the primary key, and the account_id column links the row to its owning profile. Besides the
 * cookie, each row holds sign and token strings for sent, move and bounce message operations.
 * Static helpers build content URIs under an account path. equals and hashCode depend only on the
 * cookie value, matching the key.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@DatabaseTable(tableName = Session.TABLE_NAME)
@LogConfig(
        logTag = "Cookie",
        logLevel = Level.W
)
public class Session implements Serializable, Comparable<Session>{

	private static final long serialVersionUID = 820341031776343798L;
	
	public static final String TABLE_NAME = "sessions";
	public static final String ACCOUNT_ID = "account_id";
	
	private static final String CONTENT_URI_PATH = "session";
	
	private static final Uri CONTENT_URI = Uri.parse("content://gmail.google.mail.app.content/account");
	
	public static Uri getContentUri(String account) {
		return Uri.withAppendedPath(Session.CONTENT_URI, account + "/" + CONTENT_URI_PATH);
	}

	/**
	 * Adds the session id as one more segment, so account "a" and id "x" give a path ending in
	 * account/a/session/x.
	 */
	public static Uri getContentUri(String account, String sessionId) {
		return Uri.withAppendedPath(Session.CONTENT_URI, account + "/" + CONTENT_URI_PATH + "/" + sessionId);
	}
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.sessions";
	public static final String CONTENT_ITEM_TYPE =
			"vnd.android.cursor.item/vnd.gmail.google.mail.app.content.sessions";
	
	/**
	 * The cookie doubles as the primary key, so two sessions with the same cookie are the same row
	 * and compare equal.
	 */
	@DatabaseField(columnName = "_id", id = true)
	private String cookieValue;
	
	/**
	 * foreignAutoRefresh makes ORMLite load the whole profile when a session is read, not just the
	 * profile's id.
	 */
	@DatabaseField(columnName = ACCOUNT_ID, foreign = true, foreignAutoRefresh = true)
	private MailboxProfile profile;

    @DatabaseField
    private String signSentMsg;

    @DatabaseField
    private String tokenSentMsg;

    @DatabaseField
    private String signMoveMsg;

    @DatabaseField
    private String tokenMoveMsg;

    @DatabaseField
    private String signBounceMsg;

    @DatabaseField
    private String tokenBounceMsg;
	
	public void setProfile(MailboxProfile profile) {
		this.profile = profile;
	}
	
	/**
	 * ORMLite needs a no-argument constructor to build objects from rows.
	 */
	public Session() {}
	
	public Session(MailboxProfile profile, String cookieValue) {
		this.profile = profile;
		this.cookieValue = cookieValue;
	}
	
	public String getCookieValue() {
		return cookieValue;
	}
	
	public void setCookieValue(String cookieValue) {
		this.cookieValue = cookieValue;
	}
	
	@Override
	public synchronized String toString() {
		return "Session [cookieValue=" + cookieValue + 
                ", signSentMsg=" + signSentMsg +
                ", tokenSentMsg=" + tokenSentMsg +
                ", signMoveMsg=" + signMoveMsg +
                ", tokenMoveMsg=" + tokenMoveMsg +
                ", signBounceMsg=" + signBounceMsg +
                ", tokenBounceMsg=" + tokenBounceMsg +
                "]";
	}
	
	@Override
	public int compareTo(Session another) {
		return 0;
	}

	@Override
	public int hashCode() {
		// Only cookieValue feeds the hash; a null cookie gives 31 * 1 + 0 = 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cookieValue == null) ? 0 : cookieValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Session)) {
			return false;
		}
		Session other = (Session) obj;
		// Two sessions with null cookies count as equal, which matches their equal hash of 31.
		if (cookieValue == null) {
			if (other.cookieValue != null) {
				return false;
			}
		} else if (!cookieValue.equals(other.cookieValue)) {
			return false;
		}
		return true;
	}
}
