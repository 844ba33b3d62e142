package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.database.ClearMessagesChangesFlagCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.server.AbstractMoveMessageToFolder;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "MarkMailsCmd")
public class MarkMailsCommand extends AbstractMoveMessageToFolder {

    private Map<MarkOperation, List<String>> markOperations = null;

    public MarkMailsCommand(Context context, MailboxContext mailbox, boolean isManualSync) {
        super(context, mailbox, isManualSync);
        // Queues the selection of changed mails first; the chunked mark commands are added only
        // once its result is processed.
        SelectChangedMailsCommand.Params params = new SelectChangedMailsCommand.Params(getMailboxContext(), 0, 1);
        addCommand(new SelectChangedMailsCommand(getContext(), params));
    }

    @Override
    protected boolean isChunkCommand(BaseCommand command) {
        return MarkMessageCommand.class.isAssignableFrom(command.getClass());
    }

    @Override
    protected MarkMessageCommand createChunkCommand(MailMessage... mails) {
        MarkMessageCommand.Params.Builder builder = MarkMessageCommand.Params.getBuilder();
        for (MailMessage e : mails) {
            builder.applyChanges(e);
        }
        // markOperations is overwritten on every chunk, so addChunkCommand below must read it
        // right after super.addChunkCommand creates this chunk's command.
        markOperations = builder.build();

        return new MarkMessageCommand(getContext(), new MarkMessageCommand.Params(getMailboxContext(), markOperations));
    }

    @Override
    protected void addChunkCommand(MailMessage... mails) {
        // The mark command is queued before the flag-clearing commands, so changes flags are
        // cleared only after the server mark for the same chunk.
        super.addChunkCommand(mails);
        // после команды отметки писем снимаем в БД флаги изменений этих писем
        for (Map.Entry<MarkOperation, List<String>> entry : markOperations.entrySet()) {
            List<String> values = entry.getValue();
            // Operations with no ids get no clear command, so an empty chunk leaves the database
            // untouched.
            if (values != null && !values.isEmpty() ) {
                String[] ids = values.toArray(new String[values.size()]);
                ClearMessagesChangesFlagCommand.Params clearT = new ClearMessagesChangesFlagCommand.Params(getMailboxContext(),
                        entry.getKey().getBitIndex(), ids);
                addCommand(new ClearMessagesChangesFlagCommand(getContext(), clearT));
            }
        }
    }

}
