/*
 * Pairs a folder-account key with a list of integer message ids from that source, both set once in
 * the constructor.
 */
package ru.pelraro.mailbox.cmd.imap;

import java.util.List;

class ImapMessageSelection {
	private FolderAccountKey source;
	private List<Integer> ids;

	public ImapMessageSelection(FolderAccountKey source, List<Integer> ids) {
		this.source = source;
		this.ids = ids;
	}

	public FolderAccountKey getSource() {
		return source;
	}

	public List<Integer> getIds() {
		return ids;
	}
}
