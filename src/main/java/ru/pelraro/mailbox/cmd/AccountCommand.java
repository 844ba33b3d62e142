package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * A command that changes a setting of an account through the data manager.
 */
public interface AccountCommand {
    CommonDataManager getDataManager();
}
