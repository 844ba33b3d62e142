package ru.pelraro.mailbox.cmd.server;

/**
 * A move refused because the target folder asks for its password: the folder id with the command
 * that may be repeated once the folder is open.
 *
 * @param <C> the type of the command
 */
public class MoveCommandStatus<C extends NetworkCommand<?, ?>> extends CommandStatus.FOLDER_ACCESS_DENIED {

    private final C mCommand;

    @SuppressWarnings("unchecked")
    public MoveCommandStatus(NetworkCommand<?, ?> command, long folderId) {
        super(folderId);
        mCommand = (C) command;
    }

    public C getCommand() {
        return mCommand;
    }
}
