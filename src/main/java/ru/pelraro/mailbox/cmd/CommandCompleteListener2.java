package ru.pelraro.mailbox.cmd;

/**
 * Called when a command has completed.
 */
public interface CommandCompleteListener2 {

    void onCommandComplete(BaseCommand cmd);
}
