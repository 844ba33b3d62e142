package ru.pelraro.ui;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Told when the user picks a folder in the folders list.
 */
public interface FolderListener {
    void onFolderSelected(MailBoxFolder folder);
}
