/*
 * Switches a profile's transport in two queued steps: a database update, then
 * SetTransportTypeCommand. If the database step is cancelled, returns null or reports failure, the
 * remaining step is removed and the status becomes ERROR. Otherwise the status becomes OK once the
 * second step runs.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.SwitchTransportDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

public class SwitchTransportCommand extends CompositeCommand {

    public SwitchTransportCommand(Context context, MailboxProfile to) {
        addCommand(new SwitchTransportDbCmd(context, to));
        addCommand(new SetTransportTypeCommand(context, to));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // Null is checked before the cast, and a result that is not a CommonResponse would throw
        // ClassCastException.
        if (command instanceof SwitchTransportDbCmd && (command.isCancelled() || result == null
                || ((AsyncDbHandler.CommonResponse) result).isFailed())) {
            removeAllCommands();
            setResult(new CommandStatus.ERROR<>());
        }
        // OK is set whatever SetTransportTypeCommand itself returned.
        if (command instanceof SetTransportTypeCommand) {
            setResult(new CommandStatus.OK<>());
        }
        return result;
    }

    @Override
    public void cancel() {
        // Переключение транспорта не отменяется
    }
}
