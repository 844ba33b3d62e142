/*
 * Pushes locally changed message flags to the server, then clears the change markers in the
 * database. A database selection queued ahead of login returns the changed ids and messages.
 * Missing data ends the group with an error, and an empty selection ends it with OK before any
 * login. Once the store is ready, one mark command per message is queued, followed by the clearing
 * command, whose database response sets the final result.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.database.ClearMessagesChangesFlagCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class MarkChangedMessagesGroup extends ImapCommandGroup {

    private final Context context;
    private final MailboxContext mailboxContext;
    /**
     * Both lists are filled by the selection and read in onStoreReady and clearChangesFlags, which
     * need a successful selection first.
     */
    private List<String> changedIds;
    private List<MailMessage> messages;

    public MarkChangedMessagesGroup(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        this.context = context;
        this.mailboxContext = mailboxContext;

        SelectChangedMailsCommand.Params params = new SelectChangedMailsCommand.Params(mailboxContext, 0, 1);
        // Queued at the front so the selection runs before login and can stop the group early.
        addCommandAtFront(new SelectChangedMailsCommand(context, params));
    }


    @Nullable
    @Override
    protected <T> T onExecuteCommand(BaseCommand<?, T> cmd) {
        T object = super.onExecuteCommand(cmd);
        if (cmd instanceof SelectChangedMailsCommand) {
            AsyncDbHandler.CommonResponse<SelectChangedMailsCommand.ChangedMailsResult, ?> response = (AsyncDbHandler.CommonResponse<SelectChangedMailsCommand.ChangedMailsResult, ?>) object;
            // A null response, or a successful one without an object, ends the group with a plain
            // error; a failed response ends it with an error that carries its cause.
            if(response == null || (!response.isFailed() && response.getObj() == null)) {
                finishWithStatus(new CommandStatus.ERROR());
            } else if(response.isFailed()) {
                finishWithStatus(new CommandStatus.ERROR(response.getError()));
            } else {
                SelectChangedMailsCommand.ChangedMailsResult result = response.getObj();
                changedIds = result.getIds();
                messages = result.getMessages();
                if(changedIds == null || messages == null) {
                    finishWithStatus(new CommandStatus.ERROR());
                } else {
                    // If either list is empty there is nothing to send, so the queue, including
                    // login, is cleared and the group ends with OK.
                    if (changedIds.isEmpty() || messages.isEmpty()) {
                        removeAllCommands();
                        setResult(new CommandStatus.OK()); // больше нечего делать
                    }
                }
            }
        } else if (cmd instanceof ClearMessagesChangesFlagCommand) {
            AsyncDbHandler.CommonResponse<Void, ?> response = (AsyncDbHandler.CommonResponse<Void, ?>) object;
            // The response of the clearing step decides the group's result: null or failed gives
            // an error, and success gives OK.
            if (response == null) {
                setResult(new CommandStatus.ERROR<Void>());
            } else if (response.isFailed()) {
                setResult(new CommandStatus.ERROR<Throwable>(response.getError()));
            } else {
                setResult(new CommandStatus.OK<Void>()); // все сделано, можно выйти
            }
        }
        return object;
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        // If a mark command returns ERROR, finishWithStatus clears the queue, so the clearing
        // command queued after these never runs and the markers stay set.
        for (MailMessage m : messages) {
            addCommand(new ImapMarkMailsCommand(m, store));
        }
        clearChangesFlags();
    }

    private void clearChangesFlags() {
        int[] changesBit = new int[]{0, 1};
        ClearMessagesChangesFlagCommand.Params params =
                new ClearMessagesChangesFlagCommand.Params(mailboxContext, changesBit, changedIds.toArray(new String[changedIds.size()]));
        addCommand(new ClearMessagesChangesFlagCommand(context, params));
    }
}
