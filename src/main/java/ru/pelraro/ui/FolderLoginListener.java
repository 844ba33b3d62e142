/*
 * Three outcomes of a folder login: completed, cancelled with its folder, or denied.
 */
package ru.pelraro.ui;

import ru.pelraro.mailbox.content.MailBoxFolder;

public interface FolderLoginListener {

	public void onFolderLoginCompleted();

	public void onFolderLoginCancelled(MailBoxFolder folder);

	public void onFolderLoginDenied();

}
