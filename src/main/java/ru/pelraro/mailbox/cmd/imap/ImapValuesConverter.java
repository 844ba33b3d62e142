/*
 * Converts between IMAP identifiers and the string ids stored for messages and parts. Message ids
 * have the form "uidValidity/uid/encodedFolder", part ids append "/"-separated part numbers, and
 * address arrays become comma-joined Unicode text. Parse failures surface as the unchecked
 * ParseException.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

class ImapValuesConverter {

	@NonNull
	public String formatMessageIdParts(String folderNames, long uidValidity, long uid) {
		// Zero-padding to 19 digits gives fixed-width fields: uidValidity 5, uid 42 and folder
		// INBOX give "0000000000000000005/0000000000000000042/INBOX".
		return String.format("%019d/%019d/%s", uidValidity, uid, encodeName(folderNames));
	}

	@NonNull
	public String formatMessageId(FolderAccountKey folderAccountKey) {
		// The field order matches parseMessageId, which rebuilds the same key from the three
		// segments.
		return formatMessageIdParts(folderAccountKey.getLogin(), folderAccountKey.getFolderId(), folderAccountKey.getMessageId());
	}

	public String encodeName(String folderNames) {
		// Uri.encode escapes "/", which keeps the id at three segments, but it leaves the
		// apostrophe, so that is replaced separately; decodeName undoes the two steps in reverse
		// order.
		return Uri.encode(folderNames).replace("'", "&#39;");
	}

	private String decodeName(String folderNames) {
		return Uri.decode(folderNames.replace("&#39;", "'"));
	}

	public FolderAccountKey parseMessageId(String messageId) throws ParseException {
		final String[] parts = messageId.split("/");
		if (parts.length != 3) {
			throw new ParseException("Invalid messageId "+messageId);
		}
		try {
			return new FolderAccountKey(decodeName(parts[2]), Long.parseLong(parts[0], 10), Long.parseLong(parts[1], 10));
		} catch (NumberFormatException e) {
			throw new ParseException("Invalid messageId "+messageId, e);
		}
	}

	public String joinAddresses(Address... addresses) throws MessagingException {
		return TextUtils.join(", ", toUnicodeStrings(addresses));
	}

	private String[] toUnicodeStrings(Address[] addresses) {
		String[] result;
		if (addresses == null) {
			result = new String[0];
		} else {
			result = new String[addresses.length];
			for (int i = 0; i < addresses.length; i++) {
				// Every address must be an InternetAddress; a null array joins to an empty string.
				result[i] = ((InternetAddress) addresses[i]).toUnicodeString();
			}
		}
		return result;
	}

	public ImapMessageSelection parsePartId(String partId) throws ParseException {
		final String[] strings = TextUtils.split(partId, "/");
		// At least one part number must follow the three message id segments; for example,
		// ".../INBOX/1/2" yields parts [1, 2].
		if (strings.length < 4) {
			throw new ParseException("Invalid partId "+partId);
		}
		FolderAccountKey folderAccountKey = parseMessageId(strings[0] + "/" + strings[1]
				+ "/" + strings[2]);
		List<Integer> parts = new ArrayList<Integer>(strings.length - 2);
		try {
			for (int i = 3; i < strings.length; i++) {
				parts.add(Integer.parseInt(strings[i]));
			}
		} catch (NumberFormatException e) {
			throw new ParseException("Invalid partId "+partId, e);
		}
		return new ImapMessageSelection(folderAccountKey, parts);
	}

	public String formatPartId(String messageId, List<Integer> partIds) {
		return messageId + "/" + TextUtils.join("/", partIds);
	}

	public boolean isValidMessageId(String id) {
		boolean result;
		try {
			parseMessageId(id);
			result = true;
		} catch (ParseException e) {
			result = false;
		}
		return result;
	}

	public static class ParseException extends RuntimeException {
		private static final long serialVersionUID = 9099183101675103028L;

		public ParseException(String message) {
			super(message);
		}

		public ParseException(String message, Throwable t) {
			super(message, t);
		}
	}
}
