package ru.pelraro.mailbox.cmd.server;

import java.util.Collection;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Checks a folder list before it is used: it must not be empty and must hold the inbox.
 */
public class FolderListValidator {

    private final String mErrorMessage;

    public FolderListValidator(Collection<MailBoxFolder> folders) {
        mErrorMessage = validate(folders);
    }

    private static String validate(Collection<MailBoxFolder> folders) {
        if (folders == null || folders.isEmpty()) {
            return "empty folder list";
        }
        for (MailBoxFolder folder : folders) {
            if (Long.valueOf(MailBoxFolder.FOLDER_ID_INBOX).equals(folder.getId())) {
                return null;
            }
        }
        return "no inbox in the folder list";
    }

    public boolean isValid() {
        return mErrorMessage == null;
    }

    /**
     * Why the list is not valid; null for a valid one.
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }
}
