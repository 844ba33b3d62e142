/*
 * Writes enabled events to the shared FileLogger, using the lower of the global file level and
 * this handler's own level as the threshold.
 */
package ru.pelraro.util.log;

import ru.pelraro.util.log.logger.Event;
import ru.pelraro.util.log.logger.FileLogger;

public class FileLogHandler extends EventLogHandler {
    private final int mLevel;

    public FileLogHandler(int level, String name) {
        super(name);
        mLevel = level;
    }

    @Override
    protected void send(final Event event){
        FileLogger.instance().log(event);
    }

    @Override
    protected boolean enableSendLog(Level level) {
        return Math.min(Log.getFileLogLevel(), mLevel) <= level.getValue();
    }
}
