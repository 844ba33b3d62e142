/*
 * Deletes the file named by the command's string parameter and always returns null. A null path
 * skips the delete.
 */
package ru.pelraro.mailbox.cmd.server;

import java.io.File;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "RemoveTempFile", logLevel = Level.D)
public class RemoveTempFileCommand extends BaseCommand<String, Object> {
    public RemoveTempFileCommand(String param) {
        super(param);
    }

    @Override
    protected Object onExecute() {
        // A failed delete is ignored
        if (getParams() != null && !new File(getParams()).delete()) {

        }
        return null;
    }
}
