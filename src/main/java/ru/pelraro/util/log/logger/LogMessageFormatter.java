package ru.pelraro.util.log.logger;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each log record as its message alone (a JSON event, see {@link Event}), one per line.
 */
public class LogMessageFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        return record.getMessage() + "\n";
    }
}
