/*
 * Single callback that is passed a MailBoxFolder when the folder changes.
 */
package ru.pelraro.ui;

import ru.pelraro.mailbox.content.MailBoxFolder;

public interface FolderChangeListener {
	void onFolderChanged(MailBoxFolder folder);
}
