/*
 * Abstract lookup of a MailProvider for a user string; implementations report a failed lookup as a
 * checked SearchException that carries its cause.
 */
package ru.pelraro.mailbox.cmd.imap;

public abstract class ProvidersInfoStorage {

	public abstract MailProvider findProviderInfo(String user) throws SearchException;

	public static class SearchException extends Exception {
		private static final long serialVersionUID = -5932925349626271408L;

		public SearchException(String msg, Throwable t) {
			super(msg, t);
		}
	}
}
