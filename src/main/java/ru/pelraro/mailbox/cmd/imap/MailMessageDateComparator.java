/*
 * Orders MailMessage objects by comparing their getDate() values with compareTo; Serializable so
 * sorted collections holding it can be serialized.
 */
package ru.pelraro.mailbox.cmd.imap;

import java.io.Serializable;
import java.util.Comparator;

import ru.pelraro.mailbox.content.MailMessage;

class MailMessageDateComparator implements Serializable, Comparator<MailMessage> {
	private static final long serialVersionUID = -7419784767770692539L;

	@Override
	public int compare(MailMessage lhs, MailMessage rhs) {
		return lhs.getDate().compareTo(rhs.getDate());
	}
}
