package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.cmd.BaseCommand;

/**
 * Told how loading the message a screen shows goes (MailViewFragment.GetMessageEvent).
 */
public interface ReplyMenuCallbacks {
    void onMessageLoadingStarted();
    void onMessageLoaded(BaseCommand<?,?> cmd);
    void onMessageAccessDenied();
    void onMessageLoadFailed();
}
