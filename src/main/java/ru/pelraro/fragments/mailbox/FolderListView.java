package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * A screen that shows an account's folder list and is given the folders once they are loaded.
 */
public interface FolderListView {

    void setFolders(List<MailBoxFolder> folders);
}
