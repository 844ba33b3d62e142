/*
 * Immutable value key made of an account login, a folder id and a message id, with equals and
 * hashCode over all three fields so it can index hash maps and sets.
 */
package ru.pelraro.mailbox.cmd.imap;

class FolderAccountKey {
	private final String login;
	private final long messageId;
	private final long folderId;

	/**
	 * Arguments come folder first, then message, which is not the field order; both are long, so
	 * swapped arguments still compile.
	 */
	public FolderAccountKey(String login, long folderId, long messageId) {
		this.login = login;
		this.messageId = messageId;
		this.folderId = folderId;
	}

	public String getLogin() {
		return login;
	}

	public long getMessageId() {
		return messageId;
	}

	public long getFolderId() {
		return folderId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final FolderAccountKey that = (FolderAccountKey) o;

		if (messageId != that.messageId || folderId != that.folderId) {
			return false;
		}

		// login must be non-null, because equals and hashCode call methods on it.
		return login.equals(that.login);
	}

	@Override
	public int hashCode() {
		int result = login.hashCode();
		// Each 64-bit id is folded into an int by XORing its high and low halves before the usual
		// multiply-by-31 combination.
		result = 31 * result + (int) (messageId ^ (messageId >>> 32));
		result = 31 * result + (int) (folderId ^ (folderId >>> 32));
		return result;
	}
}
