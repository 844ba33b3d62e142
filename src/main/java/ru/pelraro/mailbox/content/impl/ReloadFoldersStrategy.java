/*
 * Decides on each call whether the folder list must be reloaded: when it is empty, fails
 * FolderListValidator, or after enough calls without a reload.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.FolderListValidator;
import ru.pelraro.mailbox.content.MailBoxFolder;

class ReloadFoldersStrategy {

    protected static final int RELOAD_FOLDERS_PERIOD = 20;

    private int mRunCount;

    /**
     * The counter starts at 0; with always-valid folders the 21st call reloads, the counter then
     * becomes 1, and every 20th call after that reloads again.
     */
    public boolean needReloadFolders(List<MailBoxFolder> folders) {
        boolean needReload = folders.size() == 0
                || !new FolderListValidator(folders).isValid() || needPeriodicRefresh();
        if (needReload) {
            resetCounter();
        }
        mRunCount++;
        return needReload;
    }

    private void resetCounter() {
        mRunCount = 0;
    }

    private boolean needPeriodicRefresh() {
        return mRunCount >= RELOAD_FOLDERS_PERIOD;
    }
}
