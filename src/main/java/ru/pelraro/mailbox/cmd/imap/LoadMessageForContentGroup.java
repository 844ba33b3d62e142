/*
 * Loads a message's content by id in two stages. A database command fetches the message, and on
 * success a MessageContentLoadGroup is queued for it, whose result becomes this group's result.
 * This class extends CompositeCommand directly and does not log in itself; login happens inside
 * the nested group.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.database.LoadMessageDbCmd;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

class LoadMessageForContentGroup extends CompositeCommand {

    private final Context context;
    private final MailboxContext mailboxContext;

    public LoadMessageForContentGroup(Context context, MailboxContext mailboxContext, String id) {
        this.context = context;
        this.mailboxContext = mailboxContext;
        addCommand(new LoadMessageDbCmd(context, new AccountIdParams<String>(id, mailboxContext.getProfile().getLogin())));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> cmd) {
        T object = super.onExecuteCommand(cmd);
        // получаем сообщение из базы
        if (cmd instanceof LoadMessageDbCmd) {
            AsyncDbHandler.CommonResponse<MailMessage, ?> response = (AsyncDbHandler.CommonResponse<MailMessage, ?>) object;
            // A null response, a failure, or a list other than exactly one message each set an
            // error result, and only a failure carries its Throwable; two matching messages fail
            // the same way as none.
            if (response == null) {
                setResult(new CommandStatus.ERROR<Void>());
            } else if (response.isFailed()) {
                setResult(new CommandStatus.ERROR<Throwable>(response.getError()));
            } else if (response.getList() == null || response.getList().size() != 1) {
                setResult(new CommandStatus.ERROR<Void>());
            } else {
                // The nested group is added only after the database command has run, so it
                // executes next with the loaded message.
                MailMessage message = response.getList().get(0);
                // если загрузили, запускаем группу на получение контента
                addCommand(new MessageContentLoadGroup(context, mailboxContext, message));
            }
        } else if (cmd instanceof MessageContentLoadGroup) { // если загрузили контент, то на достигнутом и стоп
            setResult(object);
        }
        return object;
    }
}
