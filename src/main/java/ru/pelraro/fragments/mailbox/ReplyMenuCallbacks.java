package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.cmd.BaseCommand;

/**
 * Actions a reply menu can start: run a command, reply, reply all or forward.
 */
public interface ReplyMenuCallbacks {
    void executeCommand(BaseCommand<?,?> cmd);
    void onReplyAll();
    void onReply();
    void onForward();
}
