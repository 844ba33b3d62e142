/*
 * Loads the content of a message that is already loaded locally: once login has produced a store,
 * a content-load command is queued for it, and that command's result becomes the group's result.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

class MessageContentLoadGroup extends ImapCommandGroup {

    private final MailMessage message;

    public MessageContentLoadGroup(Context context, MailboxContext mailboxContext, MailMessage message) {
        super(context, mailboxContext);
        this.message = message;
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        // Queued only in onStoreReady because the command needs the connected store.
        addCommand(new ImapLoadMessageContentCommand(store, new ImapLoadMessageContentCommand.ContentParams(message)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> cmd) {
        T object = super.onExecuteCommand(cmd);
        if (cmd instanceof ImapLoadMessageContentCommand) {
            setResult(object); // результат загрузки контента - результат группы
        }
        return object;
    }
}
